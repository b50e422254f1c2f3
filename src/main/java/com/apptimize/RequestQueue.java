/*
 * Holds requests until a dispatcher exists. The first setDispatcher call stores the dispatcher and
 * sends every held request to it with DispatchReason.QUEUED. Later calls change nothing, and the
 * lock keeps two calls from both handing over the list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

public class RequestQueue {
    private RequestDispatcher dispatcher;
    private List<AbstractRequest<?, ?>> requests = new ArrayList<>();

    public synchronized void setDispatcher(RequestDispatcher dispatcher) {
        if (this.dispatcher == null) {
            this.dispatcher = dispatcher;
            for (AbstractRequest<?, ?> request : requests) {
                dispatcher.dispatch(request, DispatchReason.QUEUED);
            }
        }
    }
}
