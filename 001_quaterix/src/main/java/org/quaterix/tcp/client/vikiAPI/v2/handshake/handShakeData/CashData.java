package org.quaterix.tcp.client.vikiAPI.v2.handshake.handShakeData;

import com.google.gson.annotations.SerializedName;

/**
 * Gson writes only the methods object; the transient version is skipped.
 */
public class CashData {

    // версия приложения (в JSON не сериализуется)
    transient CashVersion cashVersion = new CashVersion();


    // методы приложения
    @SerializedName("methods")
    CashMethods   cashMethods=new CashMethods();

}
