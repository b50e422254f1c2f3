/*
 * A Request built from the given builder, adding nothing of its own.
 */
package com.apptimize;

public class ItemList extends Request {

    ItemList(AbstractRequest<?, ?> builder) {
        super(builder);
    }
}
