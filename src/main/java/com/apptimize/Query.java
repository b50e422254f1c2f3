/*
 * Another Request subtype; all its settings are copied from the builder.
 */
package com.apptimize;

public class Query extends Request {

    Query(AbstractRequest<?, ?> builder) {
        super(builder);
    }
}
