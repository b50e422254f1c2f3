/*
 * Self-typed builder that holds a list of view keys and builds an ItemList from itself.
 */
package com.apptimize;

import java.util.List;

public abstract class ItemListBuilder<T extends ItemListBuilder<T>> extends AbstractRequest<T, ItemList> {
    private List<ViewKey> items;

    public T setItems(List<ViewKey> items) {
        // The list is stored by reference, so later changes by the caller remain visible to this
        // builder.
        this.items = items;
        return self();
    }

    @Override
    public ItemList build() {
        return new ItemList(this);
    }
}
