package com.apptimize;

public class ForwardingListener
    implements SocketListener
{

    public ForwardingListener(RealtimeClient realtimeclient)
    {
        outer = realtimeclient;
    }

    @Override
    public void onComplete()
    {
        outer.onOpen();
    }

    @Override
    public void onMessage(String message)
    {
        outer.onTextMessage(message);
    }

    @Override
    public void onData(byte[] data)
    {
        outer.onBinaryMessage(data);
    }

    @Override
    public void onError(int code, String reason)
    {
        outer.onRemoteClosed(code, reason);
    }

    @Override
    public void onFailure(Exception exception)
    {
        outer.onFailure(exception);
    }

    final RealtimeClient outer;
}
