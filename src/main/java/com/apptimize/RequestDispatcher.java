package com.apptimize;

/** Takes requests from a RequestQueue. */
public interface RequestDispatcher {
    void dispatch(AbstractRequest<?, ?> request, DispatchReason reason);
}
