/*
 * Ties the build result to Request, created by passing this builder to Request's constructor.
 */
package com.apptimize;

public abstract class RequestBuilder<T extends RequestBuilder<T>> extends AbstractRequest<T, Request> {
    @Override
    public Request build() {
        return new Request(this);
    }
}
