package com.apptimize;

/** Self-typed builder of a plain Request. */
abstract class BuilderBase<T extends BuilderBase<T>> extends RequestBuilder<T> {
}
