// Stand-in for the dashboard's WebSocket server that the SDK's live link talks to, for tests and the example.
// It listens on 127.0.0.1 on a free port, keeps every message it receives, and sends or closes when the caller says so.
package com.apptimize.stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class StubDashboardServer extends WebSocketServer implements AutoCloseable {
    private final CountDownLatch started = new CountDownLatch(1);
    private final List<String> texts = new ArrayList<>();
    private final List<byte[]> binaries = new ArrayList<>();
    private int connections;

    public StubDashboardServer() throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
        start();
        started.await(10, TimeUnit.SECONDS);
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    public synchronized int connections() {
        return connections;
    }

    public synchronized List<String> texts() {
        return new ArrayList<>(texts);
    }

    public synchronized List<byte[]> binaries() {
        return new ArrayList<>(binaries);
    }

    /** Sends a text message to every connected client. */
    public void sendText(String text) {
        broadcast(text);
    }

    /** Sends a binary message to every connected client. */
    public void sendBinary(byte[] data) {
        broadcast(data);
    }

    /** Closes every open connection from the server's side. */
    public void closeClients() {
        for (WebSocket socket : getConnections()) {
            socket.close(CloseFrame.NORMAL);
        }
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        connections++;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        texts.add(message);
    }

    @Override
    public synchronized void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] data = new byte[message.remaining()];
        message.get(data);
        binaries.add(data);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void close() throws InterruptedException {
        stop(1000);
    }
}
