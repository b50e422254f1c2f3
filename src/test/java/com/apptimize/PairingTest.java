/*
 * Tests pairing with the dashboard and the install identity. Clipboard text made of the last 12
 * characters of the app key plus a token suffix must lead to exactly one register request carrying
 * the install id at start, while the same text built from another key sends none. The stored
 * install key must be 36 characters and the same on a second load, and trust must follow the
 * debuggable flag once the cached signature result is cleared.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.ApplicationInfo;

import com.apptimize.stubs.StubHttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private final StubHttpServer server;

    /**
     * JUnit makes one instance per test method, so each test gets its own server, closed in
     * tearDown.
     */
    public PairingTest() throws Exception {
        server = new StubHttpServer();
    }

    @After
    public void tearDown() {
        SdkTestSupport.reset();
        server.close();
    }

    private static void clipboard(String text) {
        SdkTestSupport.app().getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", text));
    }

    /** The text the dashboard puts on the clipboard: it starts with the end of the app's key. */
    private static String pairingText(String appKey) {
        // For the test key this gives "y-0123456789-pairing-token".
        return appKey.substring(appKey.length() - 12) + "-pairing-token";
    }

    @Test
    public void pairingTextRegistersTheInstallAtStart() throws Exception {
        clipboard(pairingText(SdkTestSupport.APP_KEY));
        SdkTestSupport.start(server, "{}", SdkTestSupport.options(server));
        List<StubHttpServer.Received> registered = server.received(AppSession.REGISTER_PATH);
        assertEquals(1, registered.size());
        String installId = DeviceIdentity.getDeviceId();
        // The register body's installId must equal the id DeviceIdentity reports.
        assertEquals(installId, new JSONObject(registered.get(0).text()).getString("installId"));
    }

    @Test
    public void pairingTextForAnotherKeyIsRefused() {
        // The last 12 characters of this key differ from the test key's, so no register request is
        // sent.
        clipboard(pairingText("another-app-key-9876543210"));
        SdkTestSupport.start(server, "{}", SdkTestSupport.options(server));
        assertTrue(server.received(AppSession.REGISTER_PATH).isEmpty());
    }

    @Test
    public void installIdIsCreatedOnceAndKept() {
        String first = ConnectivityUtils.loadStoredKey(SdkTestSupport.app(), null);
        assertEquals(36, first.length());
        // A second load returns the same value, so the key is created once and then read back.
        assertEquals(first, ConnectivityUtils.loadStoredKey(SdkTestSupport.app(), null));
    }

    @Test
    public void debuggableBuildIsTrustedAndReleaseBuildWithoutItsCertificateIsNot() {
        ApplicationInfo info = SdkTestSupport.app().getApplicationInfo();
        // With FLAG_DEBUGGABLE cleared and no matching certificate, the build is not trusted.
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertFalse(ConnectivityUtils.isTrustedBuild(SdkTestSupport.app(), null));
        // The cached signature result is cleared so the second check is worked out afresh with the
        // flag set.
        SdkTestSupport.setStatic(ConnectivityUtils.class, "validSignature", null);
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(ConnectivityUtils.isTrustedBuild(SdkTestSupport.app(), null));
    }
}
