/*
 * Request subtype whose settings come wholly from its builder through Request.
 */
package com.apptimize;

public class NamedRequest extends Request {

    NamedRequest(AbstractRequest<?, ?> builder) {
        super(builder);
    }
}
