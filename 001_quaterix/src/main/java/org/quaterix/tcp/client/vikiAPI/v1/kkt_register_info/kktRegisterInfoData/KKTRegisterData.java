/*
 * Holds the two parts of the data block, shop details and registration details, as filled in by
 * KKTRegisterDataDeserializer.
 */
package org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData;

import org.quaterix.tcp.client.vikiAPI.BaseApiResponse;
import org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData.kktRegData.KKTRegInfo;
import org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData.kktRegData.ShopInfo;

public class KKTRegisterData  extends BaseApiResponse {
    private ShopInfo shopInfo;
    private KKTRegInfo kktRegInfo;

    public ShopInfo getShopInfo() {
        return shopInfo;
    }

    public void setShopInfo(ShopInfo shopInfo) {
        this.shopInfo = shopInfo;
    }

    public KKTRegInfo getKktRegInfo() {
        return kktRegInfo;
    }

    public void setKktRegInfo(KKTRegInfo kktRegInfo) {
        this.kktRegInfo = kktRegInfo;
    }

    /**
     * Always returns an empty string, because the reply's result is stored on the outer
     * KKTRegisterInfoResponce and not on this nested part.
     */
    @Override
    public String getResult() {
        return "";
    }
}
