package com.apptimize;

/** Why a request reaches its dispatcher. */
public enum DispatchReason {
    QUEUED
}
