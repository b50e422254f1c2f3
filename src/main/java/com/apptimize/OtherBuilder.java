package com.apptimize;

/** Self-typed builder of a plain Request. */
public abstract class OtherBuilder<T extends OtherBuilder<T>> extends RequestBuilder<T> {
}
