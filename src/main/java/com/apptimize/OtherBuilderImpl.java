/*
 * Concrete builder that returns this from self(), so the inherited setters return
 * OtherBuilderImpl.
 */
package com.apptimize;

class OtherBuilderImpl extends OtherBuilder<OtherBuilderImpl> {
    @Override
    protected OtherBuilderImpl self() {
        return this;
    }
}
