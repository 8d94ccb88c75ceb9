/*
 * Holds the single method entry nested under "in" in CashMethods.
 */
package org.quaterix.tcp.client.vikiAPI.v2.handshake.handShakeData;

public class CashMethodsIn {
    String update_software="1";
}
