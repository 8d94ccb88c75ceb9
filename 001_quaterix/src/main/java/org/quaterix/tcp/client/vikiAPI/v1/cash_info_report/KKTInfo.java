/*
 * Device details sent as the report's "kkt_info": the factory number, fn number and ffd version go
 * to JSON, while both registry names are transient and kept only in memory. All fields start as
 * empty strings, so unset values serialize as "" instead of being omitted as Gson does with nulls.
 */
package org.quaterix.tcp.client.vikiAPI.v1.cash_info_report;

import com.google.gson.annotations.SerializedName;

public class KKTInfo {
    @SerializedName("kkt_factory_number")
    private String kktFactoryNumber = "";

    /**
     * CashInfoReport fills this from position 5 of the device answer, but it is never serialized.
     */
    private transient String kktRegistryName = "";

    @SerializedName("fn_number")
    private String fnNumber = "";

    private transient String fnRegistryName = "";

    @SerializedName("ffd_version")
    private String ffdVersion = "";

    public String getKktFactoryNumber() {
        return kktFactoryNumber;
    }

    public void setKktFactoryNumber(String kktFactoryNumber) {
        this.kktFactoryNumber = kktFactoryNumber;
    }

    public String getKktRegistryName() {
        return kktRegistryName;
    }

    public void setKktRegistryName(String kktRegistryName) {
        this.kktRegistryName = kktRegistryName;
    }

    public String getFnNumber() {
        return fnNumber;
    }

    public void setFnNumber(String fnNumber) {
        this.fnNumber = fnNumber;
    }

    public String getFnRegistryName() {
        return fnRegistryName;
    }

    public void setFnRegistryName(String fnRegistryName) {
        this.fnRegistryName = fnRegistryName;
    }

    public String getFfdVersion() {
        return ffdVersion;
    }

    public void setFfdVersion(String ffdVersion) {
        this.ffdVersion = ffdVersion;
    }
}
