/*
 * Version entry for the cash register: the no-argument form uses fixed defaults, and the other
 * takes version and product from the device answer.
 */
package org.quaterix.tcp.client.vikiAPI.v1.cash_info_report;

public class KKTVersion extends BaseVersion {
    public KKTVersion() {
        type = "KKT";
        version = "569.0.0";
        remote_updatable = true;
        project = "connect";
        product = "pirit2f";
    }

    public KKTVersion(String version, String product) {
        type = "KKT";
        this.version = version;
        remote_updatable = true;
        project = "connect";
        this.product = product;
    }
}
