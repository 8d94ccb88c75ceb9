/*
 * Builds a KKTRegInfo by reading its five keys directly from the JSON object and copying array
 * items and map entries one at a time through the add methods. Every key must be present:
 * JsonObject.get returns null for a missing key, and the chained getAs call then throws
 * NullPointerException.
 */
package org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData.kktRegData;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

public class KKTRegInfoDeserializer implements JsonDeserializer<KKTRegInfo> {
    private final String fieldRegistryNumber="registry_number";
    private final String fieldTaxModes="tax_modes";
    private final String fieldAutonomic="autonomic";
    private final String fieldOfdProvider="ofd_provider";
    private final String fieldWorkMode="work_mode";

    @Override
    public KKTRegInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        KKTRegInfo kktRegInfo=new KKTRegInfo();
        JsonObject jsonObject = json.getAsJsonObject();

        kktRegInfo.setRegistryNumber(jsonObject.get(fieldRegistryNumber).getAsString());
        JsonArray arrayTaxModes=jsonObject.get(fieldTaxModes).getAsJsonArray();
        // Each item is read with getAsString, so ["a","b"] gives the list a, b, and an empty array
        // leaves the list empty.
        for(JsonElement taxMode:arrayTaxModes){
            kktRegInfo.addTaxMode(taxMode.getAsString());
        }
        kktRegInfo.setAutonomic(jsonObject.get(fieldAutonomic).getAsBoolean());
        JsonObject arrayOfdProvider =jsonObject.get(fieldOfdProvider).getAsJsonObject();
        // For {"k":"v"} the map gains k mapped to v. A nested object as a value makes getAsString
        // throw.
        for( Map.Entry<String,JsonElement> entry:arrayOfdProvider.entrySet()){
            String value = entry.getValue().getAsString();
            String key = entry.getKey();
            kktRegInfo.addOfdProvider(key,value);
        }
        JsonArray arrayWorkMode=jsonObject.get(fieldWorkMode).getAsJsonArray();
        for(JsonElement workMode:arrayWorkMode){
            kktRegInfo.addWorkMode(workMode.getAsString());
        }
        return kktRegInfo;
    }
}
