/*
 * Wraps a JSONObject converter so that entity attributes go along with it: toJson lets the
 * delegate build the object and then has the entity write its attributes into it, while fromJson
 * builds the entity through the delegate and merges in attributes read from the same JSON. The
 * entity type comes from the delegate; the JSON type is always JSONObject.
 */
package com.apptimize;

import org.json.JSONObject;

public class JsonConverterAdapter<E extends JsonEntity> implements JsonConverter<JSONObject, E> {

    private JsonConverter<JSONObject, E> delegate;

    public static <E extends JsonEntity> JsonConverterAdapter wrap(JsonConverter<JSONObject, E> delegate) {
        return new JsonConverterAdapter<E>(delegate);
    }

    private JsonConverterAdapter(JsonConverter<JSONObject, E> delegate) {
        this.delegate = delegate;
    }

    @Override
    public JSONObject toJson(E entity) {
        JSONObject json = this.delegate.toJson(entity);
        entity.writeAttributes(json);
        return json;
    }

    @Override
    public E fromJson(JSONObject json) {
        E entity = this.delegate.fromJson(json);

        entity.mergeAttributes(JsonUtils.readAttributes(json));

        return entity;
    }

    @Override
    public Class<JSONObject> getJsonType() {
        return JSONObject.class;
    }

    @Override
    public Class<? extends E> getEntityType() {
        return this.delegate.getEntityType();
    }

}
