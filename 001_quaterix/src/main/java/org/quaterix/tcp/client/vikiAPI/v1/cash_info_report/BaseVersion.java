/*
 * Version record of a product. Its fields are protected so subclasses can fill them, and only
 * version and product have getters.
 */
package org.quaterix.tcp.client.vikiAPI.v1.cash_info_report;

public class BaseVersion {
    protected String type;
    protected String project;
    protected String product;
    protected String version;
    protected boolean remote_updatable;

    public String getVersion() {
        return version;
    }

    public String getProduct() {
        return product;
    }
}
