/*
 * Runnable that writes one frame to a session channel's socket and reports write failures to the
 * channel's listener.
 */
package com.apptimize;

import java.io.IOException;
import java.io.OutputStream;

class WriteFrameTask implements Runnable {
    final SessionChannelImpl sessionChannel;
    final byte[] frame;

    WriteFrameTask(SessionChannelImpl sessionChannel, byte[] frame) {
        this.sessionChannel = sessionChannel;
        // The array is stored by reference, so callers must not change it before the task runs.
        this.frame = frame;
    }

    @Override
    public void run() {
        try {
            // Holding the channel lock across write and flush keeps this frame from interleaving
            // with other code that synchronizes on the same lock.
            synchronized (sessionChannel.lock) {
                // When no socket is set, the frame is dropped without reporting a failure.
                if (sessionChannel.socket == null) return;
                OutputStream out = sessionChannel.socket.getOutputStream();
                out.write(frame);
                out.flush();
            }
        } catch (IOException e) {
            sessionChannel.listener.onFailure(e);
        } catch (RuntimeException e) {
            sessionChannel.listener.onFailure(e);
        }
    }
}
