/*
 * Converts the server's JSON answer to a patch request into a RequestPatchResponse. The nested
 * "data" object is wrapped in JsonObjectWrapper, and eleven of its fields are copied into the
 * response as strings. Gson uses it once a Gson instance has it registered for
 * RequestPatchResponse, as the patch request classes do.
 */
package org.quaterix.tcp.client.serverAPI.requestPatches;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.quaterix.tcp.client.vikiAPI.JsonObjectWrapper;

/**
 * кастомный дезериализатор для Json ответа сервера на запросы патчей
 */
public class RequestPatchResponseDeserializer implements JsonDeserializer<RequestPatchResponse> {

    /**
     * JSON keys read from the "data" object; changing one changes which server field fills the
     * matching response setter.
     */
    private final String fieldData = "data";
    private final String fieldVersion = "version";
    private final String fieldVersionFrom = "version_from";
    private final String fieldUrl = "url";
    private final String fieldMd5= "md5";
    private final String fieldSize = "size";
    private final String fieldBarrier= "barrier";
    private final String fieldEnabled= "enabled";
    private final String fieldDate= "date";
    private final String fieldInfo= "info";
    private final String fieldNotificationText= "notification_text";
    @Override
    public RequestPatchResponse deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        RequestPatchResponse getClientResponse = new RequestPatchResponse();
        // Throws IllegalStateException if the top-level element is not a JSON object; Gson's
        // getAsJsonObject then yields null when "data" is absent.
        final JsonObject jsonObject = json.getAsJsonObject();

        // Читаем основной объект
        final JsonObject jsonDataObject = jsonObject.getAsJsonObject(fieldData);

        JsonObjectWrapper jsonObjectWrapper = new JsonObjectWrapper(jsonDataObject);
        // Разбираем поля
        getClientResponse.setVersion(jsonObjectWrapper.getStringField(fieldVersion));
        getClientResponse.setVersionFrom(jsonObjectWrapper.getStringField(fieldVersionFrom));
        getClientResponse.setUrl(jsonObjectWrapper.getStringField(fieldUrl));
        getClientResponse.setMd5(jsonObjectWrapper.getStringField(fieldMd5));
        // Size, enabled and date stay strings here, with no numeric, boolean or date conversion,
        // so callers must parse them.
        getClientResponse.setSize(jsonObjectWrapper.getStringField(fieldSize));
        getClientResponse.setBarrier(jsonObjectWrapper.getStringField(fieldBarrier));
        getClientResponse.setEnabled(jsonObjectWrapper.getStringField(fieldEnabled));
        getClientResponse.setDate(jsonObjectWrapper.getStringField(fieldDate));
        getClientResponse.setInfo(jsonObjectWrapper.getStringField(fieldInfo));
        getClientResponse.setNotificationText(jsonObjectWrapper.getStringField(fieldNotificationText));
        return getClientResponse;
    }
}
