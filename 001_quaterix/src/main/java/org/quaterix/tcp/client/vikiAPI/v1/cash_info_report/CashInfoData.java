/*
 * Payload serialized as the report's "data": shop info, KKT info, the is_fn flag and a two-entry
 * version list. The transient fields (registration info, expiry date, local time) are kept for
 * local use and left out of Gson output. The constructor fills every part with defaults, so the
 * index-based version setters and getters work at once.
 */
package org.quaterix.tcp.client.vikiAPI.v1.cash_info_report;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData.kktRegData.KKTRegInfo;
import org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData.kktRegData.ShopInfo;

public class CashInfoData {
    @SerializedName("shop_info")
    private ShopInfo shopInfo;

    @SerializedName("kkt_info")
    private KKTInfo kktInfo;

    private transient KKTRegInfo kktRegInfo;

    @SerializedName("is_fn")
    private boolean isFn = true;

    private transient String kktExpireDate = "2018-06-04T09:54:00";

    private transient String localTime = "2017-05-16T13:17:13.89+03:00";

    // index 0: agent version, index 1: KKT version
    @SerializedName("versions")
    private ArrayList<BaseVersion> versions;

    /**
     * Both version entries must be added here, because setAgentVersion and setKktVersion call
     * set(0) and set(1), which throw IndexOutOfBoundsException on a shorter list.
     */
    public CashInfoData() {
        shopInfo = new ShopInfo();
        kktInfo = new KKTInfo();
        kktRegInfo = new KKTRegInfo();
        versions = new ArrayList<>();
        versions.add(new AgentVersion());
        versions.add(new KKTVersion());
    }

    public ShopInfo getShopInfo() {
        return shopInfo;
    }

    public void setShopInfo(ShopInfo shopInfo) {
        this.shopInfo = shopInfo;
    }

    public KKTInfo getKktInfo() {
        return kktInfo;
    }

    public void setKktInfo(KKTInfo kktInfo) {
        this.kktInfo = kktInfo;
    }

    public KKTRegInfo getKktRegInfo() {
        return kktRegInfo;
    }

    public void setKktRegInfo(KKTRegInfo kktRegInfo) {
        this.kktRegInfo = kktRegInfo;
    }

    public boolean isFn() {
        return isFn;
    }

    public void setFn(boolean fn) {
        isFn = fn;
    }

    public String getKktExpireDate() {
        return kktExpireDate;
    }

    public void setKktExpireDate(String kktExpireDate) {
        this.kktExpireDate = kktExpireDate;
    }

    public String getLocalTime() {
        return localTime;
    }

    public void setLocalTime(String localTime) {
        this.localTime = localTime;
    }

    /**
     * This replaces rather than appends, so the list keeps exactly two entries.
     */
    public void setAgentVersion(AgentVersion agentVersion) {
        versions.set(0, agentVersion);
    }

    public void setKktVersion(KKTVersion kktVersion) {
        versions.set(1, kktVersion);
    }

    /**
     * Reads the entry at index 1, which stays the default KKTVersion until setKktVersion replaces
     * it.
     */
    public String getKktVersion() {
        return versions.get(1).getVersion();
    }

    public String getProductName() {
        return versions.get(1).getProduct();
    }
}
