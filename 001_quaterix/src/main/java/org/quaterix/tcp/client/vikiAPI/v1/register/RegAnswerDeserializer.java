/*
 * Turns a register reply into a RegisterResponse: "result" is copied as a string, the "data"
 * member is passed to whatever deserializer the Gson context has for RegDataResponse, and
 * "message" is read only when that step yields no data object.
 */
package org.quaterix.tcp.client.vikiAPI.v1.register;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.quaterix.tcp.client.vikiAPI.v1.register.registerData.RegDataResponse;

public class RegAnswerDeserializer implements JsonDeserializer<RegisterResponse> {

    private final String fieldResult = "result";
    private final String fieldData = "data";
    private final String fieldMessage = "message";

    @Override
    public RegisterResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        RegisterResponse RegisterAnswer = new RegisterResponse();

        JsonObject jsonObject = json.getAsJsonObject();
        // A reply without "result" makes get return null and the call throw, so every reply must
        // carry that key.
        RegisterAnswer.setResult(jsonObject.get(fieldResult).getAsString());

        RegisterAnswer.setRegDataAnswer(context.deserialize(jsonObject.get(fieldData), RegDataResponse.class));

        // Gson's context turns a missing or JSON null "data" into null, and only that case sends
        // the reply to the message branch.
        if (RegisterAnswer.getRegDataAnswer() == null) {
            RegisterAnswer.setMessage(jsonObject.get(fieldMessage).getAsString());
        }

        return RegisterAnswer;
    }
}
