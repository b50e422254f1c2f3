package com.apptimize;

/** Marker argument passed along with a stored request. */
class StoreFlushing {
}
