/*
 * Holds the registration details: a registry number, tax modes, an autonomic flag, an ofd_provider
 * key-value map and work modes. The collections start empty so the add methods used by
 * KKTRegInfoDeserializer can append straight away. The SerializedName keys match the ones that
 * deserializer reads by hand.
 */
package org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData.kktRegData;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quaterix.tcp.client.vikiAPI.BaseApiResponse;

public class KKTRegInfo extends BaseApiResponse {
    @SerializedName("registry_number")
    private String registryNumber;
    @SerializedName("tax_modes")
    private List<String> taxModes= new ArrayList<>();
    @SerializedName("autonomic")
    private boolean autonomic;
    @SerializedName("ofd_provider")
    private Map<String,String> ofdProvider=new HashMap<>();
    @SerializedName("work_mode")
    private List<String> workMode=new ArrayList<>();

    public String getRegistryNumber() {
        return registryNumber;
    }

    public void setRegistryNumber(String registryNumber) {
        this.registryNumber = registryNumber;
    }

    public List<String> getTaxModes() {
        return taxModes;
    }

    public void addTaxMode(String taxModes) {
        this.taxModes.add(taxModes);
    }

    public boolean isAutonomic() {
        return autonomic;
    }

    public void setAutonomic(boolean autonomic) {
        this.autonomic = autonomic;
    }

    public Map<String, String> getOfdProvider() {
        return ofdProvider;
    }

    public void addOfdProvider(String key,String value ) {
        this.ofdProvider.put(key,value);
    }

    public List<String> getWorkMode() {
        return workMode;
    }

    public void addWorkMode(String workMode) {
        this.workMode.add(workMode);
    }

    public void setWorkMode(List<String> workMode) {
        this.workMode = workMode;
    }

    @Override
    public String getResult() {
        return "";
    }
}
