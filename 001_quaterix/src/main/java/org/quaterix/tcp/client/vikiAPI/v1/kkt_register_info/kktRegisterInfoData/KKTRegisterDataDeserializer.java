/*
 * Splits the data block into its registration and shop parts. Each part is passed back to the Gson
 * context, so the adapters registered for KKTRegInfo and ShopInfo build them.
 */
package org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData.kktRegData.KKTRegInfo;
import org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData.kktRegData.ShopInfo;

public class KKTRegisterDataDeserializer implements JsonDeserializer<KKTRegisterData> {
    private final String fieldKKTRegInfo="kkt_registration_info";
    private final String fieldShopInfo="shop_info";

    @Override
    public KKTRegisterData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        KKTRegisterData kktRegisterData =new KKTRegisterData();
        // Throws IllegalStateException if the data element is not a JSON object, for example if it
        // is an array.
        JsonObject jsonObject = json.getAsJsonObject();

        // The two lookups read independent keys of the same object, so their order does not
        // matter.
        kktRegisterData.setKktRegInfo(context.deserialize(jsonObject.get(fieldKKTRegInfo),KKTRegInfo.class));
        kktRegisterData.setShopInfo(context.deserialize(jsonObject.get(fieldShopInfo), ShopInfo.class));

        return kktRegisterData;
    }
}
