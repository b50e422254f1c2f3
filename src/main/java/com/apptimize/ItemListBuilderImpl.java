/*
 * Concrete item-list builder. Its self() returns this, which fixes the generic type so setters
 * return ItemListBuilderImpl.
 */
package com.apptimize;

class ItemListBuilderImpl extends ItemListBuilder<ItemListBuilderImpl> {
    @Override
    protected ItemListBuilderImpl self() {
        return this;
    }
}
