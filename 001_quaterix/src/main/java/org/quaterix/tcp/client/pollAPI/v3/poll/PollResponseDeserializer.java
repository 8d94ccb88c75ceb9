/*
 * Builds a PollResponse from a poll reply by reading the result string and handing the data object
 * to the context, which uses the ResponseTasks deserializer registered in the same Gson.
 */
package org.quaterix.tcp.client.pollAPI.v3.poll;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.quaterix.tcp.client.pollAPI.v3.poll.pollResponce.ResponseTasks;

/**
 * Десериализация ответа Poll API
 *
 */
public class PollResponseDeserializer implements JsonDeserializer<PollResponse> {

    /**
     * JSON key names of the reply: data holds the tasks, result holds the outcome string.
     */
    private final String fieldTasks = "data";
    private final String fieldResult = "result";

    @Override
    public PollResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        PollResponse poll = new PollResponse();

        // Throws IllegalStateException when the reply is not a JSON object.
        JsonObject jsonObject = json.getAsJsonObject();
        // Результат
        poll.setResult(jsonObject.get(fieldResult).getAsString());
        // Данные - список заданий на выполнение
        poll.setResponseTasks(context.deserialize(jsonObject.get(fieldTasks), ResponseTasks.class));
        // When data is absent or JSON null, the context returns null, so an empty ResponseTasks is
        // set to keep getResponseTasks non-null.
        if (poll.getResponseTasks() == null) {
            poll.setResponseTasks(new ResponseTasks());
        }

        return poll;
    }
}
