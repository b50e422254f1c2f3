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
        width = AbstractRequest._access$000(builder);
        height = AbstractRequest._access$100(builder);
        quality = AbstractRequest._access$200(builder);
        timeout = AbstractRequest._access$300(builder);
        retries = AbstractRequest._access$400(builder);
        headers = AbstractRequest._access$500(builder);
    }
}
