package com.apptimize;

/** Outer class of SocketFactoryImpl; it holds nothing the factory uses. */
class SocketFactoryOwner {
}
