/*
 * Implements a minimal WebSocket client for the realtime link over plain or TLS sockets. open()
 * only creates the socket and starts a Link on a new daemon thread. That thread connects, sends
 * the upgrade request, checks the server's accept value and publishes the socket. It then loops
 * reading frames: it reassembles fragmented messages, answers pings and echoes close frames. The
 * shared state is link and socket, both guarded by lock. link identifies the current connection,
 * so a superseded or closed Link can tell it no longer owns the channel. socket is non-null only
 * while an upgraded link can be sent on. Outgoing data frames go through the single writer thread,
 * so sends keep their order.
 */
package com.apptimize;

import android.util.Base64;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

/**
 * The SDK's own WebSocket client (RFC 6455) over a java.net.Socket. open() connects and does the
 * HTTP upgrade on a reader thread, which then delivers each message to the listener. Frames sent by
 * this side are masked and written in order by WriteFrameTask under {@link #lock}.
 * Each open() ends with one listener call: onError(code, reason) when an opened link closes (or a
 * link is closed by close()), onFailure(e) when connecting fails.
 */
class SessionChannelImpl implements SessionChannel {
    private static final String TAG = SessionChannelImpl.class.getSimpleName();

    // fixed by RFC 6455 for computing Sec-WebSocket-Accept
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * This timeout applies only to the TCP connect. No read timeout is set, so reads block until
     * data arrives or the socket closes.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    /**
     * How long close() waits for the server's answering close frame before closing the socket
     * itself.
     */
    private static final int CLOSE_TIMEOUT_MS = 1000;

    private static final int OP_CONTINUATION = 0x0;
    private static final int OP_TEXT = 0x1;
    private static final int OP_BINARY = 0x2;
    private static final int OP_CLOSE = 0x8;
    private static final int OP_PING = 0x9;
    private static final int OP_PONG = 0xA;

    /**
     * 1000 is a normal closure. 1006 is reported when the stream ends without a close frame.
     */
    private static final int CLOSE_NORMAL = 1000;
    private static final int CLOSE_ABNORMAL = 1006;

    /**
     * Guards link, socket and writes to the socket, so frames from the writer thread, from close()
     * and from the reader's close echo do not interleave.
     */
    final Object lock = new Object();
    /** The connected socket, or null; frames are written to it under {@link #lock}. */
    Socket socket;
    final ForwardingListener listener;

    private final URI uri;
    private final List<Pair<String, String>> headers;
    private final SecureRandom random = new SecureRandom();
    /**
     * A single daemon thread, so queued frames are written in submission order and the thread does
     * not keep the process alive.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    /** The link of the latest open(), until close(). */
    private Link link;

    SessionChannelImpl(URI uri, ForwardingListener listener, List<Pair<String, String>> headers) {
        this.uri = uri;
        this.listener = listener;
        this.headers = headers;
    }

    /** The realtime session this channel's link serves. */
    @Override
    public Session getSession() {
        return listener.client.getSession();
    }

    @Override
    public void open() {
        IOException failure;
        synchronized (lock) {
            // A new open() supersedes any earlier link. Marking it silent stops its thread from
            // calling the listener, and closing its socket ends that thread's blocking connect or
            // read.
            if (link != null) {
                // a newer link replaces this one; the old one reports nothing more
                link.silent = true;
                closeQuietly(link.socket);
            }
            // socket stays null until the new Link finishes its upgrade, so a close() before then
            // does not try to send a close frame.
            socket = null;
            // The scheme decides TLS: only wss, in any letter case, gets an SSL socket, and
            // anything else, such as ws, uses a plain socket.
            boolean secure = "wss".equalsIgnoreCase(uri.getScheme());
            try {
                Socket raw = secure ? SSLSocketFactory.getDefault().createSocket() : new Socket();
                link = new Link(raw, secure);
                Thread thread = new Thread(link, TAG);
                thread.setDaemon(true);
                thread.start();
                // Connecting happens on the Link thread, so open() returns at once; only a failure
                // to create the socket is reported from here.
                return;
            } catch (IOException e) {
                link = null;
                failure = e;
            }
        }
        // The failure is reported after the lock is released, so the listener does not run while
        // the lock is held.
        listener.onFailure(failure);
    }

    @Override
    public void close() {
        synchronized (lock) {
            Link current = link;
            // Clearing link first tells the Link thread it no longer owns the channel, and makes a
            // second close() return at once.
            link = null;
            if (current == null) {
                return;
            }
            // Makes the Link thread report a normal closure (1000) whatever happens next, instead
            // of a failure or the server's code.
            current.closedLocally = true;
            final Socket closing = current.socket;
            // A non-null socket means the upgrade finished, so a close frame with code 1000 is
            // sent. Before that there is no WebSocket to close, and the socket is simply closed,
            // which ends the pending connect.
            if (socket != null) {
                socket = null;
                try {
                    OutputStream out = closing.getOutputStream();
                    out.write(frame(OP_CLOSE, closePayload(CLOSE_NORMAL)));
                    out.flush();
                    // the reader closes the socket when the server answers; without an answer, it is closed here
                    TaskExecutor.scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            closeQuietly(closing);
                        }
                    }, CLOSE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                    return;
                } catch (IOException e) {
                    // closed below
                }
            }
            closeQuietly(closing);
        }
    }

    @Override
    public void send(byte[] contents) {
        // The frame, including its random mask, is built on the caller's thread; only the write is
        // queued.
        writer.execute(new WriteFrameTask(this, frame(OP_BINARY, contents)));
    }

    /** Hands a binary message that arrived on the link to the listener. */
    @Override
    public void receive(byte[] contents) {
        listener.onData(contents);
    }

    /** Builds one final, masked frame. */
    byte[] frame(int opcode, byte[] payload) {
        // The capacity covers the largest header: 2 bytes, plus up to 8 length bytes, plus the
        // 4-byte mask.
        ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + 14);
        // 0x80 sets FIN, so each frame sent is a complete message and nothing is fragmented on
        // send.
        out.write(0x80 | opcode);
        int length = payload.length;
        // The second byte always carries the mask bit 0x80 that client frames need. For example,
        // 100 bytes give 0xE4; 300 bytes give 126 and then 0x01 0x2C; 70000 bytes give 127 and
        // then eight big-endian length bytes.
        if (length < 126) {
            out.write(0x80 | length);
        } else if (length <= 0xFFFF) {
            out.write(0x80 | 126);
            out.write(length >>> 8);
            out.write(length);
        } else {
            out.write(0x80 | 127);
            long longLength = length;
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) (longLength >>> shift));
            }
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        out.write(mask, 0, 4);
        for (int i = 0; i < length; i++) {
            // Each payload byte is XORed with mask[i % 4]; for example, byte 5 uses mask[1].
            out.write(payload[i] ^ mask[i % 4]);
        }
        return out.toByteArray();
    }

    private static byte[] closePayload(int code) {
        // The code becomes two big-endian bytes, so 1000 becomes 0x03 0xE8; no reason text is
        // added.
        return new byte[]{(byte) (code >>> 8), (byte) code};
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // nothing more to do with it
        }
    }

    private String requestTarget() {
        String path = uri.getRawPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }
        return path;
    }

    private static String acceptFor(String key) throws NoSuchAlgorithmException {
        // The expected Sec-WebSocket-Accept value: the SHA-1 digest of the key followed by the
        // fixed GUID, Base64-encoded without line breaks.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).getBytes(UTF8));
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }

    /** Reads one CRLF-terminated line of the HTTP response. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // CR bytes are dropped wherever they appear and LF ends the line. If the stream ends
        // before an LF, EOFException is thrown.
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new EOFException();
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), UTF8);
    }

    private static void readFully(InputStream in, byte[] buffer) throws IOException {
        int offset = 0;
        // InputStream.read may return fewer bytes than asked for, so this loops until the buffer
        // is full and throws EOFException if the stream ends first.
        while (offset < buffer.length) {
            int count = in.read(buffer, offset, buffer.length - offset);
            if (count < 0) {
                throw new EOFException();
            }
            offset += count;
        }
    }

    /** One connection: connects, upgrades, then reads frames until the link closes. */
    private class Link implements Runnable {
        final Socket socket;
        final boolean secure;
        /**
         * Set by open() when a newer link replaces this one; a silent link makes no listener
         * calls.
         */
        volatile boolean silent;
        /**
         * Set by close(); makes this link report a normal closure.
         */
        volatile boolean closedLocally;

        Link(Socket socket, boolean secure) {
            this.socket = socket;
            this.secure = secure;
        }

        @Override
        public void run() {
            InputStream in;
            try {
                in = connect();
            } catch (Exception e) {
                // The socket is closed first, and a superseded link then stops quietly.
                closeQuietly(socket);
                if (silent) {
                    return;
                }
                synchronized (lock) {
                    // link is cleared only if no later open() or close() has already replaced it.
                    if (link == this) {
                        link = null;
                    }
                }
                // A failure caused by close() closing the socket counts as a normal closure, not
                // as a connect failure.
                if (closedLocally) {
                    listener.onError(CLOSE_NORMAL, "");
                } else {
                    listener.onFailure(e);
                }
                return;
            }
            boolean current;
            synchronized (lock) {
                // The socket is published under the lock, so close() and sends can use it only
                // while this link is still the current one.
                current = link == this;
                if (current) {
                    SessionChannelImpl.this.socket = socket;
                }
            }
            if (!current) {
                // closed while the upgrade was under way
                closeQuietly(socket);
                if (!silent) {
                    listener.onError(CLOSE_NORMAL, "");
                }
                return;
            }
            // Called only after the socket is published, so the listener can send from inside this
            // callback.
            listener.onComplete();

            // The code stays 1006, with an empty reason, unless a close frame arrives or close()
            // was called.
            int code = CLOSE_ABNORMAL;
            String reason = "";
            try {
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                int messageOpcode = OP_CONTINUATION;
                while (true) {
                    // If the stream ends before a full frame header, the loop ends without a close
                    // frame.
                    int first = in.read();
                    int second = in.read();
                    if (first < 0 || second < 0) {
                        break;
                    }
                    // The low 4 bits of the first byte are the opcode and its top bit is FIN. The
                    // second byte holds the mask bit and a 7-bit length, where 126 and 127
                    // announce a 16-bit or 64-bit big-endian length that follows.
                    boolean fin = (first & 0x80) != 0;
                    int opcode = first & 0x0F;
                    long length = second & 0x7F;
                    if (length == 126) {
                        length = ((in.read() & 0xFF) << 8) | (in.read() & 0xFF);
                    } else if (length == 127) {
                        byte[] bytes = new byte[8];
                        readFully(in, bytes);
                        length = 0;
                        for (byte b : bytes) {
                            length = (length << 8) | (b & 0xFF);
                        }
                    }
                    byte[] mask = null;
                    // Server frames normally arrive unmasked, but a masked one is unmasked the
                    // same way frame() masks.
                    if ((second & 0x80) != 0) {
                        mask = new byte[4];
                        readFully(in, mask);
                    }
                    byte[] payload = new byte[(int) length];
                    readFully(in, payload);
                    if (mask != null) {
                        for (int i = 0; i < payload.length; i++) {
                            payload[i] ^= mask[i % 4];
                        }
                    }

                    if (opcode == OP_CLOSE) {
                        // The close code is the first two payload bytes read big-endian, so 0x03
                        // 0xE9 gives 1001, and a shorter payload means 1000. Any bytes after the
                        // code are the UTF-8 reason.
                        code = payload.length >= 2 ? ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF) : CLOSE_NORMAL;
                        reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, UTF8) : "";
                        synchronized (lock) {
                            // The code is echoed back unless close() already sent its own close
                            // frame. The write holds lock so it cannot interleave with queued
                            // frames.
                            if (!closedLocally) {
                                OutputStream out = socket.getOutputStream();
                                out.write(frame(OP_CLOSE, closePayload(code)));
                                out.flush();
                            }
                        }
                        break;
                    } else if (opcode == OP_PING) {
                        // The pong carries the ping's payload and goes through the writer queue
                        // like data frames.
                        writer.execute(new WriteFrameTask(SessionChannelImpl.this, frame(OP_PONG, payload)));
                    } else if (opcode == OP_PONG) {
                        // answer to a ping this side never sends
                    } else {
                        // A non-continuation frame starts a new message and drops any unfinished
                        // one, while continuation frames append. On FIN the whole message is
                        // delivered: text as a UTF-8 string, binary through receive(); other
                        // opcodes are dropped.
                        if (opcode != OP_CONTINUATION) {
                            messageOpcode = opcode;
                            message.reset();
                        }
                        message.write(payload, 0, payload.length);
                        if (fin) {
                            byte[] data = message.toByteArray();
                            message.reset();
                            if (messageOpcode == OP_TEXT) {
                                listener.onMessage(new String(data, UTF8));
                            } else if (messageOpcode == OP_BINARY) {
                                receive(data);
                            }
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // a broken link, or a listener that failed on a message: the link is closed
                Logger.debug(TAG, String.valueOf(e));
            }
            if (closedLocally) {
                // A locally closed link always reports 1000, overriding any code read from the
                // server.
                code = CLOSE_NORMAL;
            }
            closeQuietly(socket);
            synchronized (lock) {
                // Only the current link clears the shared state, so a newer link's socket is never
                // reset here.
                if (link == this) {
                    link = null;
                    SessionChannelImpl.this.socket = null;
                }
            }
            // This is the single close report for a link that got past its upgrade, unless it was
            // superseded.
            if (!silent) {
                listener.onError(code, reason);
            }
        }

        /** Connects and does the HTTP upgrade; returns the stream the frames are read from. */
        private InputStream connect() throws IOException, NoSuchAlgorithmException {
            int port = uri.getPort();
            // With no explicit port, the scheme default is used: 443 for wss and 80 otherwise.
            if (port < 0) {
                port = secure ? 443 : 80;
            }
            socket.connect(new InetSocketAddress(uri.getHost(), port), CONNECT_TIMEOUT_MS);

            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            // A fresh random 16-byte nonce, Base64-encoded, is the Sec-WebSocket-Key; the server
            // must answer with the accept value derived from it.
            String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
            StringBuilder request = new StringBuilder();
            request.append("GET ").append(requestTarget()).append(" HTTP/1.1\r\n");
            request.append("Host: ").append(uri.getHost());
            // Host carries a port only when the URI names one explicitly.
            if (uri.getPort() >= 0) {
                request.append(':').append(uri.getPort());
            }
            request.append("\r\n");
            request.append("Upgrade: websocket\r\n");
            request.append("Connection: Upgrade\r\n");
            request.append("Sec-WebSocket-Key: ").append(key).append("\r\n");
            request.append("Sec-WebSocket-Version: 13\r\n");
            // Extra headers from the constructor follow the standard upgrade headers, one per
            // line.
            if (headers != null) {
                for (Pair<String, String> header : headers) {
                    request.append(header.first).append(": ").append(header.second).append("\r\n");
                }
            }
            request.append("\r\n");
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(UTF8));
            out.flush();

            // The same buffered stream is returned and used for frames, so any frame bytes read
            // ahead together with the headers are not lost.
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String status = readLine(in);
            String[] parts = status.split(" ");
            // The second space-separated token of the status line must be 101, as in "HTTP/1.1 101
            // Switching Protocols". Any other status fails the connect, with the status line as
            // the message.
            if (parts.length < 2 || !"101".equals(parts[1])) {
                throw new IOException(status);
            }
            String accept = null;
            String line;
            // Header lines are scanned until the blank line; names match case-insensitively, and
            // the last Sec-WebSocket-Accept seen wins.
            while (!(line = readLine(in)).isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept")) {
                    accept = line.substring(colon + 1).trim();
                }
            }
            // Without an accept header, accept stays null, which never equals the computed value,
            // so the connect fails just as for a wrong value.
            if (!acceptFor(key).equals(accept)) {
                throw new IOException(status);
            }
            return in;
        }
    }
}
