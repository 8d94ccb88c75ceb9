/*
 * Turns one JSON task into a Task, reading the task_id, Rem_id and type strings through
 * JsonObjectWrapper, and keeping from the data object only its type entry.
 */
package org.quaterix.tcp.client.pollAPI.v3.poll.pollResponce;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.quaterix.tcp.client.vikiAPI.JsonObjectWrapper;

public class TaskDeserializer implements JsonDeserializer<Task> {

    private final String fieldTask_id = "task_id";
    /**
     * Key is matched with a capital R, so a lowercase rem_id key would not be found.
     */
    private final String fieldRem_id = "Rem_id";
    private final String fieldType = "type";
    private final String fieldData = "data";

    @Override
    public Task deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {

        Task task = new Task();

        JsonObject jsonObject = json.getAsJsonObject();
        JsonObjectWrapper jsonObjectWrapper = new JsonObjectWrapper(json.getAsJsonObject());
        task.setTask_id(jsonObjectWrapper.getStringField(fieldTask_id));
        task.setRem_id(jsonObjectWrapper.getStringField(fieldRem_id));
        task.setType(jsonObjectWrapper.getStringField(fieldType));

        // Из данных задачи берётся только поле type
        TaskData taskData = new TaskData();
        // Requires data to be an object with a type key; if either is missing, get returns null
        // and this chain throws NullPointerException. For example, {"data":{"type":"X"}} yields a
        // TaskData holding type mapped to X.
        String taskValue = jsonObject.get(fieldData).getAsJsonObject().get(fieldType).getAsString();
        taskData.addData(fieldType, taskValue);
        task.setTaskData(taskData);

        return task;
    }
}
