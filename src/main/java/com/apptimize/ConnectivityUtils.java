/*
 * Static Android helpers that inspect the running device, process and package: CPU ABI, process
 * names, activity and service processes, app version and device naming. They also decide whether
 * the app's signing certificate is trusted, and they check an SDK key against the app key before
 * running a background verification. All lookups of keys, log messages and JSON field names go
 * through the strings table. That table, TAG and the certificate token set are all built in the
 * static initializer, so every method depends on it finishing first. Two results are cached in
 * static fields after the first call: the CPU ABI and the signature verdict.
 */
package com.apptimize;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.os.Process;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectivityUtils {
    /**
     * Assigned in the static initializer to the class's simple name and used as the log tag by
     * every logging call here.
     */
    public static final String TAG;
    /**
     * Cache for getCpuAbi; stays null until the first call, then holds the ABI for the rest of the
     * process.
     */
    private static String cpuAbi = null;
    /**
     * Table of 35 strings filled by the static initializer; every other method indexes into it for
     * preference keys, log text, ABI names and JSON keys.
     */
    private static final String[] strings;
    /**
     * Holds three entries from the string table; a signing certificate counts as valid only if its
     * subject tokens include all of them.
     */
    private static final Set<String> requiredCertificateTokens;
    /**
     * Tri-state cache for isTrustedBuild: null means not yet computed, after which it stays fixed
     * for the process.
     */
    private static Boolean validSignature;

    /**
     * Reads a stored identifier through ProcessManager under strings[8]. If nothing is stored, it
     * runs InstallIdProvider with the same AtomicReference and returns whatever that reference
     * holds afterwards, which may still be null.
     */
    public static String loadStoredKey(Context context, SessionManager sessionManager) {
        Context applicationContext = context.getApplicationContext();
        // The AtomicReference lets InstallIdProvider write its result back into this method's
        // local state.
        final AtomicReference guid = new AtomicReference(null);
        try {
            guid.set(ProcessManager.getInstance().getString(applicationContext, strings[8], null));
            if (guid.get() == null) {
                ProcessManager.getInstance().run(applicationContext, new InstallIdProvider(guid));
            }
            return (String) guid.get();
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * True only when called on the thread that owns the main Looper; on any other thread
     * myLooper() is a different Looper or null.
     */
    public static boolean isMainThread() {
        try {
            return Looper.getMainLooper() == Looper.myLooper();
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * Synchronized so that concurrent first calls compute the certificate check once. After the
     * first result is cached, later calls ignore both arguments and return the same answer.
     */
    public static synchronized boolean isTrustedBuild(Context context, SessionManager sessionManager) {
        try {
            if (validSignature == null) {
                validSignature = Boolean.valueOf(checkCertificate(context, sessionManager));
            }
            return validSignature.booleanValue();
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * Decides trust from the package's signing certificates. A debuggable build passes at once.
     * Otherwise the method fails if the package cannot be found or no certificate factory is
     * available, and succeeds as soon as one signature's subject name covers every required token.
     */
    private static boolean checkCertificate(Context context, SessionManager sessionManager) {
        int loopGuard = Apptimize.loopGuard;
        PackageInfo packageInfo;
        try {
            // 2 == ApplicationInfo.FLAG_DEBUGGABLE
            if ((context.getApplicationInfo().flags & 2) != 0) {
                return true;
            }
            try {
                // 64 == PackageManager.GET_SIGNATURES
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 64);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.warn(TAG, strings[16], e);
                // Without package info there are no signatures to inspect, so the build is treated
                // as untrusted.
                return false;
            }
            CertificateFactory certificateFactory = null;
            try {
                certificateFactory = CertificateFactory.getInstance(strings[15]);
            } catch (CertificateException e2) {
                Logger.warn(TAG, strings[14], e2);
            }
            // A missing certificate factory means no signature can be parsed, so the check fails
            // rather than throwing.
            if (certificateFactory == null) {
                return false;
            }
            // Each signature is tried in turn; the first match returns true, and a parse error
            // only skips that signature.
            for (Signature signature : packageInfo.signatures) {
                try {
                    X509Certificate x509Certificate = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
                    // The subject distinguished name is split into a set of pieces, and the match
                    // needs every required token to be in that set; order and extra pieces do not
                    // matter.
                    String[] split = x509Certificate.getSubjectX500Principal().getName().split("");
                    HashSet hashSet = new HashSet(Arrays.asList(split));
                    if (hashSet.containsAll(requiredCertificateTokens)) {
                        return true;
                    }
                    if ((packageInfo.applicationInfo.flags & 2) != 0 && sessionManager != null) {
                        sessionManager.getErrorReporter().report(CoreKeys.SIGNING_CERTIFICATE, new CertificateInfo(x509Certificate));
                    }
                } catch (CertificateException e3) {
                    Logger.debug(TAG, strings[13], e3);
                }
                // When Apptimize.loopGuard is nonzero, only the first signature is examined.
                if (loopGuard != 0) {
                    return false;
                }
            }
            return false;
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * An explicit device name in the options wins. Otherwise the name is the model plus the first
     * six characters of str, so str must be at least 6 characters long or substring throws. For
     * example, model "Pixel 7" with str "a1b2c3d4" gives "Pixel 7 a1b2c3".
     */
    public static String getDeviceName(ApptimizeOptions apptimizeOptions, String str) {
        try {
            return apptimizeOptions.getDeviceName() != null ? apptimizeOptions.getDeviceName() : Build.MODEL + " " + str.substring(0, 6);
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * Builds a flat JSON object with five fields: two fixed values from the string table, the OS
     * release, the trusted flag and the app version name from getAppVersionName.
     */
    public static JSONObject buildDeviceInfo(Context context, boolean trusted) throws JSONException {
        JSONObject info = new JSONObject();
        info.put(strings[20], strings[17]);
        info.put(strings[18], strings[21]);
        info.put(strings[23], Build.VERSION.RELEASE);
        info.put(strings[22], trusted);
        info.put(strings[19], getAppVersionName(context));
        return info;
    }

    /**
     * Returns the device's primary ABI and caches it. Below API 21 it uses the single
     * Build.CPU_ABI; otherwise it uses the first entry of SUPPORTED_ABIS, which lists the device's
     * ABIs in order of preference.
     */
    public static String getCpuAbi() {
        try {
            // No lock guards the cache; racing first calls each compute the same value from Build,
            // so the outcome does not change.
            if (cpuAbi != null) {
                return cpuAbi;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                cpuAbi = Build.CPU_ABI;
                if (Apptimize.loopGuard == 0) {
                    return cpuAbi;
                }
            }
            cpuAbi = Build.SUPPORTED_ABIS[0];
            return cpuAbi;
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * True only when the ABI has the prefix strings[5], is not exactly strings[4], and isX86Abi is
     * false. All three conditions must hold.
     */
    public static boolean isNativeArmDevice() {
        try {
            String abi = getCpuAbi();
            if (abi.startsWith(strings[5]) && !abi.equals(strings[4]) && !isX86Abi()) {
                return true;
            }
            return false;
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * True when the ABI exactly equals strings[26] or starts with strings[25].
     */
    public static boolean isX86Abi() {
        try {
            String abi = getCpuAbi();
            if (!abi.equals(strings[26])) {
                if (!abi.startsWith(strings[25])) {
                    return false;
                }
            }
            return true;
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * True when the cached ABI string ends with strings[6].
     */
    public static boolean is64BitAbi() {
        return getCpuAbi().endsWith(strings[6]);
    }

    /**
     * True only on an exact match with strings[24].
     */
    public static boolean isLegacyAbi() {
        return getCpuAbi().equals(strings[24]);
    }

    /**
     * Starts the config with empty clipboard text, so callers always get a non-null value. Below
     * API 14 the config is returned as is; otherwise ClipboardReader gets the chance to fill it
     * from the clipboard.
     */
    public static SdkConfig createConfig(Context context) {
        SdkConfig sdkConfig = new SdkConfig();
        try {
            sdkConfig.setClipboardText("");
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? sdkConfig : ClipboardReader.readClipText(context, sdkConfig);
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * Returns true at once if the stored flag under strings[11] is set. Otherwise it checks that
     * the SDK key has at least 12 characters and that the app key ends with the SDK key's first 12
     * characters. Only then does it run VerifyTask on the background executor and block until that
     * task finishes.
     */
    public static boolean verifyAndSync(Context context, String appKey, SdkConfig sdkConfig, AppSession appSession, SessionManager sessionManager) {
        if (ProcessManager.getInstance().getBoolean(context, strings[11], false)) {
            Logger.info(TAG, strings[10]);
            return true;
        }
        String sdkKey = sdkConfig.getSdkKey();
        // For example, SDK key "ABCDEFGHIJKLxyz" passes only with an app key ending in
        // "ABCDEFGHIJKL". A key shorter than 12 characters fails here, which keeps substring from
        // throwing.
        if (sdkKey.length() < 12 || !appKey.endsWith(sdkKey.substring(0, 12))) {
            return false;
        }
        AtomicBoolean verified = new AtomicBoolean(false);
        // VerifyTask reports its outcome through the shared AtomicBoolean; the Future is used only
        // to wait and to surface exceptions.
        Future<?> verification = TaskExecutor.backgroundExecutor.submit(new VerifyTask(sdkKey, appSession, context, sessionManager, verified));
        try {
            // Blocks the calling thread until the background task completes.
            verification.get();
            if (verified.get()) {
                // A successful verification is stored under strings[9] before returning true.
                ProcessManager.getInstance().putBoolean(context, strings[9], true);
                return true;
            }
            Logger.debug(TAG, strings[12] + sdkKey);
            return false;
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Compares the process name declared for the application in the manifest with the name of the
     * process running this code. getCurrentProcessName returns an empty string when it cannot
     * tell, and in that case the comparison yields false.
     */
    public static boolean isMainProcess(Context context) {
        try {
            try {
                return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.processName.equals(getCurrentProcessName(context));
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error(TAG, strings[7]);
                return false;
            }
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * Returns true as soon as any activity declares a process different from the application's
     * default process. It returns false when none does, and true when the package cannot be looked
     * up.
     */
    public static boolean hasMultiProcessActivities(Context context) {
        int loopGuard = Apptimize.loopGuard;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            ActivityInfo[] activities = packageInfo.activities;
            int length = activities.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    return false;
                } else if (!activities[i].processName.equals(packageInfo.applicationInfo.processName)) {
                    return true;
                } else {
                    i++;
                    // When Apptimize.loopGuard is nonzero, the scan stops after the first activity
                    // and reports false.
                    if (loopGuard != 0) {
                        return false;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, strings[3]);
            // A failed lookup is answered with true, so callers treat the app as multi-process
            // when it is unknown.
            return true;
        }
    }

    /**
     * Finds this process's name by matching Process.myPid() against ActivityManager's list of
     * running processes. It returns an empty string with a warning if the list is null or no entry
     * matches.
     */
    public static String getCurrentProcessName(Context context) {
        int loopGuard = Apptimize.loopGuard;
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = context.getSystemService(ActivityManager.class).getRunningAppProcesses();
        if (runningAppProcesses == null) {
            Logger.warn(TAG, strings[28]);
            return "";
        }
        for (ActivityManager.RunningAppProcessInfo process : runningAppProcesses) {
            if (process.pid == Process.myPid()) {
                return process.processName;
            }
            // When Apptimize.loopGuard is nonzero, only the first running process is compared.
            if (loopGuard != 0) {
                break;
            }
        }
        Logger.warn(TAG, strings[27]);
        return "";
    }

    /**
     * Looks up the process a service is declared to run in. serviceName must equal
     * ServiceInfo.name exactly. If the package has no services, no entry matches, or the package
     * lookup fails, it returns an empty string instead.
     */
    public static String getServiceProcessName(Context context, String serviceName) {
        int loopGuard = Apptimize.loopGuard;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            // PackageInfo.services is null when the manifest declares no services, so that case
            // goes straight to the not-found warning.
            if (!(packageInfo == null || packageInfo.services == null)) {
                ServiceInfo[] services = packageInfo.services;
                int length = services.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        break;
                    }
                    ServiceInfo serviceInfo = services[i];
                    if (serviceInfo.name != null && serviceInfo.name.equals(serviceName)) {
                        return serviceInfo.processName;
                    }
                    i++;
                    // When Apptimize.loopGuard is nonzero, only the first declared service is
                    // checked.
                    if (loopGuard != 0) {
                        break;
                    }
                }
            }
            Logger.warn(TAG, strings[1] + serviceName + strings[0]);
            return "";
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, strings[2]);
            return "";
        }
    }

    /**
     * Returns the manifest versionName. If the package cannot be found, it logs the error and
     * returns the fallback string strings[30].
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(TAG, strings[31], e);
            return strings[30];
        }
    }

    /**
     * Capitalizes only the first character of the manufacturer and leaves the rest as it is, then
     * appends the model. For example, "samsung" and "SM-G991B" become "Samsung SM-G991B".
     */
    public static String getManufacturerAndModel() {
        try {
            String manufacturer = Build.MANUFACTURER;
            if (Character.isLowerCase(manufacturer.charAt(0))) {
                manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
            }
            return manufacturer + " " + Build.MODEL;
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * Turns the numeric API level into text, for example 33 becomes "33".
     */
    public static String getSdkVersionString() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * Returns false for a null activity. Otherwise it checks the runtime class of the activity,
     * not its declared type, for the ApptimizeExplicitlyEnabled annotation.
     */
    public static boolean isExplicitlyEnabled(Activity activity) {
        try {
            if (activity == null || !activity.getClass().isAnnotationPresent(ApptimizeExplicitlyEnabled.class)) {
                return false;
            }
            return true;
        } catch (Throwable th) {
            throw th;
        }
    }

    // Decodes the string table used by this class, one entry per pass.
    static {
        // Sized 35 because the switch writes one slot per pass: the default branch runs first with
        // i at -1 and fills slot 0, cases 0 through 32 fill slots 1 to 33, and case 33 fills slot
        // 34.
        String[] strArr = new String[35];
        char[] charArray = "".toCharArray();
        int i = -1;
        int i2 = 0;
        String[] strArr2 = strArr;
        decode:
        while (true) {
            for (int i3 = 0; charArray.length > i3; i3++) {
                // Each character is XORed with one of five key values chosen by its position
                // modulo 5, and the result is masked back to 16 bits.
                charArray[i3] = (char) ((charArray[i3] ^ ((i3 % 5) != 0 ? (i3 % 5) != 1 ? (i3 % 5) != 2 ? (i3 % 5) != 3 ? '\b' : 19 : 'C' : 3 : 'f')) & 65535);
            }
            // Interning makes each table entry share the single canonical String instance for its
            // content.
            String intern = new String(charArray).intern();
            switch (i) {
                case 0:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i++;
                    i2++;
                    charArray = "".toCharArray();
                    break;
                case 1:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
                case 2:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i++;
                    i2++;
                    charArray = "".toCharArray();
                    break;
                case 3:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
                case 4:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i++;
                    i2++;
                    charArray = "".toCharArray();
                    break;
                case 5:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
                case 6:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
                case 7:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i++;
                    i2++;
                    charArray = "".toCharArray();
                    break;
                case 8:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
                case 9:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
                case 10:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
                case 11:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
                case 12:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
                case 13:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i++;
                    i2++;
                    charArray = "".toCharArray();
                    break;
                case 14:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
                case 15:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
                case 16:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
                case 17:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
                case 18:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
                case 19:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i++;
                    i2++;
                    charArray = "".toCharArray();
                    break;
                case 20:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
                case 21:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
                case 22:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
                case 23:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
                case 24:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
                case 25:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i++;
                    i2++;
                    charArray = "".toCharArray();
                    break;
                case 26:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i++;
                    i2++;
                    charArray = "".toCharArray();
                    break;
                case 27:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
                case 28:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
                case 29:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i++;
                    i2++;
                    charArray = "".toCharArray();
                    break;
                case 30:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i++;
                    i2++;
                    charArray = "".toCharArray();
                    break;
                case 31:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i++;
                    i2++;
                    charArray = "".toCharArray();
                    break;
                case 32:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i++;
                    i2++;
                    charArray = "".toCharArray();
                    break;
                case 33:
                    strArr2[i2] = intern;
                    // The final fields are assigned only in this last case, after every slot has
                    // been filled; the labeled break then ends the loop.
                    strings = strArr2;
                    TAG = ConnectivityUtils.class.getSimpleName();
                    // Built from three table entries; checkCertificate requires all three.
                    requiredCertificateTokens = new HashSet(Arrays.asList(strings[33], strings[34], strings[32]));
                    validSignature = null;
                    break decode;
                default:
                    strArr2[i2] = intern;
                    strArr2 = strArr;
                    i2++;
                    i++;
                    charArray = "".toCharArray();
                    break;
            }
        }
    }
}
