package com.apptimize;

/**
 * Converts values between their JSON form ({@code A}) and the form an entity or view uses ({@code B}).
 */
public interface JsonConverter<A, B> {

    B fromJson(A value);

    A toJson(B value);

    Class<A> getJsonType();

    Class<? extends B> getEntityType();
}
