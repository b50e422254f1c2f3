package com.apptimize;

import java.io.Serializable;
import java.util.Map;

public abstract class AbstractRequest<T extends AbstractRequest<T, E>, E extends DebugFlags> implements Serializable {

    private static final long serialVersionUID = 0L;

    protected AbstractRequest() {
    }

    protected abstract T self();

    private long width;

    public T setWidth(long width) {
        this.width = width;
        return self();
    }

    private long height;

    public T setHeight(long height) {
        this.height = height;
        return self();
    }

    private long quality;

    public T setQuality(long quality) {
        this.quality = quality;
        return self();
    }

    private long timeout;

    public T setTimeout(long timeout) {
        this.timeout = timeout;
        return self();
    }

    private long retries;

    public T setRetries(long retries) {
        this.retries = retries;
        return self();
    }

    private Map<String, Object> headers;

    public T setHeaders(Map<String, Object> headers) {
        this.headers = headers;
        return self();
    }

    public abstract E build();

    public long getQuality() {
        return quality;
    }

    public long getTimeout() {
        return timeout;
    }

    static long _access$000(AbstractRequest request) {
        return request.width;
    }

    static long _access$100(AbstractRequest request) {
        return request.height;
    }

    static long _access$200(AbstractRequest request) {
        return request.quality;
    }

    static long _access$300(AbstractRequest request) {
        return request.timeout;
    }

    static long _access$400(AbstractRequest request) {
        return request.retries;
    }

    static Map _access$500(AbstractRequest request) {
        return request.headers;
    }
}
