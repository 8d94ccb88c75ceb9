/*
 * Fixed version strings, kept out of JSON by the transient field in CashData.
 */
package org.quaterix.tcp.client.vikiAPI.v2.handshake.handShakeData;

public class CashVersion {

    // версия приложения
    String full_version="10.3.8.78";
    String short_version="8.78";
}
