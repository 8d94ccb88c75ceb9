/*
 * Outgoing method entries nested under "out", each field holding a fixed string set at
 * construction.
 */
package org.quaterix.tcp.client.vikiAPI.v2.handshake.handShakeData;

public class CashMethodsOut {
    String handshake = "2";
    String unregister = "1";
    String cash_info_report = "1";
    String poll = "3";
    String kkt_register_info = "1";
    String register = "1";
}
