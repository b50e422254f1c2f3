package com.apptimize;

/** Marker type of the null last argument of RealtimeMessenger's helper classes' constructors. */
final class RealtimeMessengerAccess {
}
