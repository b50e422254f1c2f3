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
        RealtimeClient.access$300(outer, message);
    }

    @Override
    public void onData(byte[] data)
    {
        RealtimeClient.access$400(outer, data);
    }

    @Override
    public void onError(int code, String reason)
    {
        RealtimeClient.access$500(outer, code, reason);
    }

    @Override
    public void onFailure(Exception exception)
    {
        outer.onFailure(exception);
    }

    final RealtimeClient outer;
}
