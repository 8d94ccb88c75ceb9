/*
 * Turns the top-level reply object into a KKTRegisterInfoResponce. The result string is copied
 * across, and the data block is handed back to Gson, which uses whatever KKTRegisterData adapter
 * the calling Gson registered.
 */
package org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.quaterix.tcp.client.vikiAPI.JsonObjectWrapper;
import org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData.KKTRegisterData;

public class KKTRegisterInfoAnswerDeserialazer implements JsonDeserializer<KKTRegisterInfoResponce> {
    private final String fieldData="data";
    private final String fieldResult="result";

    @Override
    public KKTRegisterInfoResponce deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        KKTRegisterInfoResponce kktRegisterInfoAnswer = new KKTRegisterInfoResponce();
        JsonObject jsonObject = json.getAsJsonObject();
        JsonObjectWrapper jsonObjectWrapper = new JsonObjectWrapper(json.getAsJsonObject());
        kktRegisterInfoAnswer.setResult(jsonObjectWrapper.getStringField(fieldResult));

        // For a reply like {"result":..., "data":{...}}, only the data object is passed on, so the
        // nested deserializer never sees the surrounding keys.
        kktRegisterInfoAnswer.setKktRegisterData(context.deserialize(jsonObject.get(fieldData), KKTRegisterData.class));
        return kktRegisterInfoAnswer;
    }
}
