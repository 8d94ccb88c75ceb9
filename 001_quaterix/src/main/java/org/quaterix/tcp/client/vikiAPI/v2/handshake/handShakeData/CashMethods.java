/*
 * Gson maps this to a JSON object holding the "out" and "in" method tables, each created with
 * default entries.
 */
package org.quaterix.tcp.client.vikiAPI.v2.handshake.handShakeData;

import com.google.gson.annotations.SerializedName;

public class CashMethods {
    // исходящие методы
    @SerializedName("out")
    CashMethodsOut cashMethodsOut = new CashMethodsOut();
    // входящие методы
    @SerializedName("in")
    CashMethodsIn   cashMethodsIn=new CashMethodsIn();
}
