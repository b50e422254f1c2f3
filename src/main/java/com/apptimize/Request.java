package com.apptimize;

import java.util.Map;

/** A built request: the common settings its builder was given. The other built types extend it. */
public class Request extends DebugFlags {

    final long width;
    final long height;
    final long quality;
    final long timeout;
    final long retries;
    final Map headers;

    Request(AbstractRequest<?, ?> builder) {
        width = builder.getWidth();
        height = builder.getHeight();
        quality = builder.getQuality();
        timeout = builder.getTimeout();
        retries = builder.getRetries();
        headers = builder.getHeaders();
    }
}
