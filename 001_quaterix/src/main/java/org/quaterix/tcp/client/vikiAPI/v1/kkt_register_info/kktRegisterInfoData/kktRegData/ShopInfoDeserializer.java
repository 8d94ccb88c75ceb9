/*
 * Builds a ShopInfo from the shop_info object. Legal name, shop name, address and inn are read
 * directly, and kpp is read through JsonObjectWrapper.
 */
package org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData.kktRegData;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.quaterix.tcp.client.vikiAPI.JsonObjectWrapper;

public class ShopInfoDeserializer implements JsonDeserializer<ShopInfo> {
    private final String fieldLegalName="legal_name";
    private final String fieldShopName="shop_name";
    private final String fieldAddress="address";
    private final String fieldInn="inn";
    private final String fieldKpp="kpp";
    @Override
    public ShopInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        ShopInfo shopInfo = new ShopInfo();
        JsonObject jsonObject = json.getAsJsonObject();

        // These four keys are required: a missing one gives null from JsonObject.get, and
        // getAsString on that null throws NullPointerException.
        shopInfo.setLegalName(jsonObject.get(fieldLegalName).getAsString());
        shopInfo.setShopName(jsonObject.get(fieldShopName).getAsString());
        shopInfo.setAddress(jsonObject.get(fieldAddress).getAsString());
        shopInfo.setInn(jsonObject.get(fieldInn).getAsString());
        // Kpp goes through the same wrapper path as the reply's result field rather than a direct
        // get, so a missing or null kpp is handled however getStringField handles it.
        shopInfo.setKpp(new JsonObjectWrapper(jsonObject).getStringField(fieldKpp));

        return shopInfo;
    }
}
