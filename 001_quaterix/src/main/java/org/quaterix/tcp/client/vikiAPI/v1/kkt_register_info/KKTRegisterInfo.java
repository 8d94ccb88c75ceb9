/*
 * Describes the v1 kkt_register_info request. The constructor binds a UUID, installs an empty
 * KKTRegisterInfoResponce and fixes the version, and the overrides report the name, content type
 * and response class. getGsonForResponse wires four deserializers: the answer deserializer hands
 * on its data block, which in turn hands on the shop and registration parts.
 */
package org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.quaterix.tcp.client.vikiAPI.BaseApiMethod;
import org.quaterix.tcp.client.vikiAPI.BaseApiResponse;
import org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData.KKTRegisterData;
import org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData.KKTRegisterDataDeserializer;
import org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData.kktRegData.KKTRegInfo;
import org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData.kktRegData.KKTRegInfoDeserializer;
import org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData.kktRegData.ShopInfo;
import org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData.kktRegData.ShopInfoDeserializer;

public class KKTRegisterInfo extends BaseApiMethod {
    public KKTRegisterInfo(String uuid) {
        LOG.debug("****** Create KKTRegisterInfo ******");
        setUUID(uuid);
        // The response object starts as an empty instance of the same class that getClassResponse
        // reports.
        this.apiResponse = new KKTRegisterInfoResponce();
        this.versionApi = "v1";
        LOG.debug("****** KKTRegisterInfo created ******");

    }

    @Override
    public String toString() {
        // Returns a fixed name rather than a dump of the fields, so anything that formats this
        // object gets exactly this literal.
        return "kkt_register_info";
    }

    @Override
    public String getVersionApi() {
        return versionApi;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public Class<? extends BaseApiResponse> getClassResponse() {
        return KKTRegisterInfoResponce.class;
    }

    @Override
    public Gson getGsonForResponse() {
        // A new Gson is built on each call. Every nested type must be registered here, because the
        // custom deserializers reach KKTRegisterData, ShopInfo and KKTRegInfo only through
        // context.deserialize on this same Gson.
        return new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(KKTRegisterInfoResponce.class, new KKTRegisterInfoAnswerDeserialazer())
                .registerTypeAdapter(KKTRegisterData.class, new KKTRegisterDataDeserializer())
                .registerTypeAdapter(ShopInfo.class, new ShopInfoDeserializer())
                .registerTypeAdapter(KKTRegInfo.class, new KKTRegInfoDeserializer())
                .create();
    }
}
