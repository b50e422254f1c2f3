package com.apptimize;

/** Marker type of EventLogger's constructor argument (always passed null). */
final class EventSource {
}
