/*
 * Wraps a JsonObject with field lookups that give defaults instead of throwing.
 */
package org.quaterix.tcp.client.vikiAPI;

import com.google.gson.JsonObject;

public class JsonObjectWrapper {
    private JsonObject jsonObject;

    public JsonObjectWrapper(JsonObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    public String getStringField(String fieldName) {
        String result = "";

        // A missing field makes get return null, and a wrong type makes the conversion throw;
        // either way the caught exception leaves "".
        try {
            result = jsonObject.get(fieldName).getAsString();
        } catch (Exception e) {}

        return result;
    }

    public JsonObject getObjByField(String fieldName) {
        JsonObject result = new JsonObject();

        // By the same rule, a missing or non-object field yields a new empty JsonObject.
        try {
            result = jsonObject.get(fieldName).getAsJsonObject();
        } catch (Exception e) {}

        return result;
    }
}
