/*
 * Turns PollData into the JSON data object of a poll request, writing the task results list only
 * when it has entries.
 */
package org.quaterix.tcp.client.pollAPI.v3.poll;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.quaterix.tcp.client.pollAPI.v3.poll.pollData.PollData;

/**
 * Сериализация данных запроса к Poll API
 *
 */
public class PollDataSerializer implements JsonSerializer<PollData> {

    @Override
    public JsonElement serialize(PollData pollData, Type type, JsonSerializationContext jsonSerializationContext) {
        JsonObject jsonObject = new JsonObject();

        // An empty list leaves the object as {} with no task_results key; a null list throws
        // NullPointerException here.
        if (!pollData.getListOfTaskResults().isEmpty()) {
            jsonObject.add("task_results", jsonSerializationContext.serialize(pollData.getListOfTaskResults()));
        }

        return jsonObject;
    }
}
