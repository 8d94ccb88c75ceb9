/*
 * Turns the server's JSON answer to an update request into a RequestUpdateResponse. Under the
 * top-level "data" object it reads an optional "description", holding notification text and info
 * blocks that each pair a header with string content lines. It also reads an optional "patches"
 * array, where each element's "file" and "version" objects become a RequestUpdatePatch. Missing
 * optional parts yield an empty text and empty lists rather than null, and patch order follows the
 * JSON array.
 */
package org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.requestUpdatePespData.RequestUpdateDescription;
import org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.requestUpdatePespData.RequestUpdateFile;
import org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.requestUpdatePespData.RequestUpdateInfo;
import org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.requestUpdatePespData.RequestUpdatePatch;
import org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.requestUpdatePespData.RequestUpdateVersion;
import org.quaterix.tcp.client.vikiAPI.JsonObjectWrapper;

/**
 * кастомный дезериализатор для Json ответа сервера на запросы обновлений
 */
public class RequestUpdateResponseDeserializer implements JsonDeserializer<RequestUpdateResponse> {
    /**
     * Keys inside "description" and its info items.
     */
    private final String fieldData = "data";
    private final String fieldDescription = "description";
    private final String fieldNotificationText = "notification_text";
    private final String fieldInfo= "info";
    private final String fieldHeader= "header";
    private final String fieldContent= "content";


    /**
     * Keys for the patches array, each patch's file object and its version object.
     */
    private final String fieldPatches = "patches";
    private final String fieldFile = "file";
    private final String fieldSize = "size";
    private final String fieldMd5 = "md5";
    private final String fieldPath = "path";
    private final String fieldUrl = "url";
    private final String fieldVersion = "version";
    private final String fieldTo = "to";
    private final String fieldFrom = "from";

    @Override
    public RequestUpdateResponse deserialize(JsonElement json, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {

        ArrayList<RequestUpdateInfo> requestUpdateInfo = new ArrayList<>();
        ArrayList<RequestUpdatePatch> requestUpdatePatches = new ArrayList<>();

        String notificationText="";
        // Читаем основной объект
        final JsonObject jsonObject = json.getAsJsonObject();
        // When "data" is absent this is null and the next read throws NullPointerException, so
        // "data" is required.
        final JsonObject jsonDataObject = jsonObject.getAsJsonObject(fieldData);

        // сначала вычитываем поле description
        final JsonObject jsonDescriptionObject = jsonDataObject.getAsJsonObject(fieldDescription);
        // Without a description object the notification text stays "" and the info list stays
        // empty.
        if (jsonDescriptionObject!=null) {
            JsonObjectWrapper jsonObjectWrapper = new JsonObjectWrapper(jsonDescriptionObject);
            notificationText = jsonObjectWrapper.getStringField(fieldNotificationText);
        }
        // Читаем массив info, запихиваем результат в requestUpdateInfo
        final JsonArray jsonInfoArray = jsonDescriptionObject != null ? jsonDescriptionObject.getAsJsonArray(fieldInfo) : null;
        if (jsonInfoArray!=null) {
            for (JsonElement item : jsonInfoArray) {
                RequestUpdateInfo requestInfo = new RequestUpdateInfo();
                // Header and content are read straight from the item without null checks, so each
                // info item must carry both, and content must be an array of strings.
                requestInfo.setHeader(item.getAsJsonObject().get(fieldHeader).getAsString());

                // Читаем элементы массива content []
                final JsonArray contentArray = item.getAsJsonObject().get(fieldContent).getAsJsonArray();
                for (JsonElement contentElement : contentArray) {
                    // Content lines are appended to the info block in array order.
                    requestInfo.add(contentElement.getAsString());
                }
                requestUpdateInfo.add(requestInfo);
            }
        }
        // Built even when description was absent, so the response never holds a null description.
        RequestUpdateDescription requestUpdateDescription = new RequestUpdateDescription(notificationText, requestUpdateInfo);

        // Читаем массив patches, запихиваем результат в requestUpdatePatches
        final JsonArray jsonPatchesArray = jsonDataObject.getAsJsonArray(fieldPatches);
        // An absent "patches" leaves the list empty, making getNewVersion and getUrlNewVersion
        // return "".
        if (jsonPatchesArray!=null) {
            for (JsonElement item : jsonPatchesArray) {
                RequestUpdateFile requestUpdateFile = new RequestUpdateFile();
                // File and version are required for each patch; a missing one throws
                // NullPointerException on get(...).getAsJsonObject().
                final JsonObject jsonObjFile = item.getAsJsonObject().get(fieldFile).getAsJsonObject();
                JsonObjectWrapper jsonObjectWrapper = new JsonObjectWrapper(jsonObjFile);
                requestUpdateFile.setSize(jsonObjectWrapper.getStringField(fieldSize));
                requestUpdateFile.setMd5(jsonObjectWrapper.getStringField(fieldMd5));
                requestUpdateFile.setPath(jsonObjectWrapper.getStringField(fieldPath));
                requestUpdateFile.setUrl(jsonObjectWrapper.getStringField(fieldUrl));
                RequestUpdateVersion requestUpdateVersion = new RequestUpdateVersion();
                final JsonObject jsonObjVersion = item.getAsJsonObject().get(fieldVersion).getAsJsonObject();
                // The wrapper variable is reused for the version object after the file fields are
                // copied.
                jsonObjectWrapper = new JsonObjectWrapper(jsonObjVersion);
                requestUpdateVersion.setTo(jsonObjectWrapper.getStringField(fieldTo));
                requestUpdateVersion.setFrom(jsonObjectWrapper.getStringField(fieldFrom));
                // For {"file":{"url":"u"},"version":{"from":"1","to":"2"}} this adds one patch
                // whose target version is "2" and whose file URL is "u".
                RequestUpdatePatch requestUpdatePatchAdd = new RequestUpdatePatch(requestUpdateFile,requestUpdateVersion);
                requestUpdatePatches.add(requestUpdatePatchAdd);

            }
        }
        return new RequestUpdateResponse(requestUpdateDescription,requestUpdatePatches);
    }
}
