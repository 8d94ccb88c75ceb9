/*
 * Builds ResponseTasks from the data object of a poll reply, passing each entry of its tasks array
 * to the context so the registered Task deserializer handles it.
 */
package org.quaterix.tcp.client.pollAPI.v3.poll.pollResponce;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class ResponseTasksDeserializer implements JsonDeserializer<ResponseTasks> {

    private final String fieldTasks = "tasks";

    @Override
    public ResponseTasks deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        ResponseTasks responseData = new ResponseTasks();

        JsonObject jsonObject = json.getAsJsonObject();
        // Список заданий
        JsonArray jsonArray = jsonObject.getAsJsonArray(fieldTasks);
        // getAsJsonArray returns null for a missing tasks key, and this loop then throws
        // NullPointerException; a non-array value throws ClassCastException.
        for (JsonElement element : jsonArray) {
            // Entries are added in array order, so tasks keep the order the server sent.
            Task task = context.deserialize(element, Task.class);
            responseData.addTask(task);
        }

       return responseData;
    }
}
