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
    public void onMessage(String s)
    {
        RealtimeClient.access$300(outer, s);
    }

    @Override
    public void onData(byte abyte0[])
    {
        RealtimeClient.access$400(outer, abyte0);
    }

    @Override
    public void onError(int i, String s)
    {
        RealtimeClient.access$500(outer, i, s);
    }

    @Override
    public void onFailure(Exception exception)
    {
        outer.onFailure(exception);
    }

    final RealtimeClient outer;
}
