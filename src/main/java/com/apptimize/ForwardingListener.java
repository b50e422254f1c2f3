/*
 * Adapts SocketListener callbacks onto a RealtimeClient, forwarding each event one to one.
 * Completion becomes onOpen, and text and binary payloads go to the matching message handlers.
 * Errors become a remote close carrying the code and reason, and failures pass through unchanged.
 */
package com.apptimize;

public class ForwardingListener
    implements SocketListener
{

    public ForwardingListener(RealtimeClient client)
    {
        this.client = client;
    }

    @Override
    public void onComplete()
    {
        client.onOpen();
    }

    @Override
    public void onMessage(String message)
    {
        client.onTextMessage(message);
    }

    @Override
    public void onData(byte[] data)
    {
        client.onBinaryMessage(data);
    }

    @Override
    public void onError(int code, String reason)
    {
        client.onRemoteClosed(code, reason);
    }

    @Override
    public void onFailure(Exception exception)
    {
        client.onFailure(exception);
    }

    final RealtimeClient client;
}
