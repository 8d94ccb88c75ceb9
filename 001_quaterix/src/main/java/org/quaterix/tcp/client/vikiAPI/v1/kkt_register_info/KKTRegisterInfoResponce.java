/*
 * Response carrying cash register registration data, which can be set but not read back here.
 * getResult returns the inherited result field.
 */
package org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info;

import org.quaterix.tcp.client.vikiAPI.BaseApiResponse;
import org.quaterix.tcp.client.vikiAPI.v1.kkt_register_info.kktRegisterInfoData.KKTRegisterData;

public class KKTRegisterInfoResponce extends BaseApiResponse {
    private KKTRegisterData kktRegisterData;

    public void setKktRegisterData(KKTRegisterData kktRegisterData) {
        this.kktRegisterData = kktRegisterData;
    }

    @Override
    public String getResult() {
        return result;
    }
}
