/*
 * A Request built from the given builder, adding nothing of its own.
 */
package com.apptimize;

public class Count extends Request {

    Count(AbstractRequest<?, ?> builder) {
        super(builder);
    }
}
