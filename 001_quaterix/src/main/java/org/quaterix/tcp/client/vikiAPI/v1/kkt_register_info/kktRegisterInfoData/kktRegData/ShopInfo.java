/*
 * Shop details in the KKT registration data, mapped by Gson under snake_case keys. Every field
 * starts as an empty string, so a value that is never set is serialized as "" rather than left
 * out.
 */
package org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData.kktRegData;

import com.google.gson.annotations.SerializedName;

public class ShopInfo {
    @SerializedName("legal_name")
    private String legalName = "";

    @SerializedName("shop_name")
    private String shopName = "";

    @SerializedName("address")
    private String address = "";

    @SerializedName("inn")
    private String inn = "";

    @SerializedName("kpp")
    private String kpp = "";

    public void setLegalName(String legalName) {
        this.legalName = legalName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setInn(String inn) {
        this.inn = inn;
    }

    public void setKpp(String kpp) {
        this.kpp = kpp;
    }
}
