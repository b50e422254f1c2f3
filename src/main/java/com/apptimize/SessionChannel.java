package com.apptimize;

/**
 * A bi-directional channel which carries session traffic.
 */
public interface SessionChannel {
    public Session getSession();

    public void open();
    public void close();

    public void send(byte[] contents);
    public void receive(byte[] contents);
}
