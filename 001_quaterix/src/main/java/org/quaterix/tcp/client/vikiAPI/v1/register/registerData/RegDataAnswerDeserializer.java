/*
 * Builds a RegDataResponse from the "data" object of a register reply, copying only its "owner"
 * field through JsonObjectWrapper.getStringField; any other keys are ignored.
 */
package org.quaterix.tcp.client.vikiAPI.v1.register.registerData;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.quaterix.tcp.client.vikiAPI.JsonObjectWrapper;

public class RegDataAnswerDeserializer implements JsonDeserializer<RegDataResponse> {

    private final String fieldOwner = "owner";

    @Override
    public RegDataResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        RegDataResponse regDataAnswer = new RegDataResponse();

        // The element must be a JSON object; Gson's getAsJsonObject throws IllegalStateException
        // for an array or primitive.
        JsonObjectWrapper jsonObjectWrapper = new JsonObjectWrapper(json.getAsJsonObject());
        regDataAnswer.setOwner(jsonObjectWrapper.getStringField(fieldOwner));

        return regDataAnswer;
    }
}
