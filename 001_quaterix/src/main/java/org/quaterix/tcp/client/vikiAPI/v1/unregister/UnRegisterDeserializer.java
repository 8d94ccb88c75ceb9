/*
 * Parses an unregister reply into a RequestResult, copying only the "result" string through
 * JsonObjectWrapper; anything else in the reply is dropped.
 */
package org.quaterix.tcp.client.vikiAPI.v1.unregister;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.quaterix.tcp.client.vikiAPI.JsonObjectWrapper;
import org.quaterix.tcp.client.vikiAPI.RequestResult;

public class UnRegisterDeserializer implements JsonDeserializer<RequestResult> {

    private final String fieldResult = "result";

    @Override
    public RequestResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        RequestResult requestResult = new RequestResult();

        // The reply root must be a JSON object, or getAsJsonObject throws before any field is
        // read.
        JsonObjectWrapper jsonObjectWrapper = new JsonObjectWrapper(json.getAsJsonObject());
        requestResult.setResult(jsonObjectWrapper.getStringField(fieldResult));

        return requestResult;
    }
}
