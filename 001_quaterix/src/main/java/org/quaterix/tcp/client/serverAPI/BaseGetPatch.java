/*
 * Holds the request settings shared by the patch and update queries. Project, product and version
 * are fixed at construction, while the query parameter starts empty and the path segment starts as
 * "patches"; subclasses may reset both later. Subclasses can also fill the inherited UUID by
 * asking the device through requestCashInfoFromFR.
 */
package org.quaterix.tcp.client.serverAPI;

import org.quaterix.tcp.client.vikiAPI.BaseApiMethod;

/**
 * Базовый класс для запросов патчей и обновлений
 */
public abstract class BaseGetPatch extends BaseApiMethod {
    private String projectName = "";
    private String productName = "";
    private String version = "";
    private String parameter = "";
    private String pathToUpdates = "patches";

    public BaseGetPatch(String projectName, String productName, String version) {
        this.projectName = projectName;
        this.productName = productName;
        this.version = version;
        LOG.debug("Create BaseGetPatch ");
    }

    public String getVersion() {
        return version;
    }

    public String getProjectName() {
        return projectName;
    }

    public String getProductName() {
        return productName;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getPathToUpdates() {
        return pathToUpdates;
    }

    public void setPathToUpdates(String pathToUpdates) {
        this.pathToUpdates = pathToUpdates;
    }

    /**
     * Sends command "A7" with empty data, reads the answer and stores its first element as the
     * UUID through the overridable setUUID. An empty answer array would throw
     * ArrayIndexOutOfBoundsException, and any exception from the exchange propagates to the
     * caller.
     */
    protected void requestCashInfoFromFR() throws Exception {
        String[] result = new String[0];
        LOG.info("RequestInfoFromFR ");
        result = requestAnswerFromFR(sendDataToFR("A7",""));
        LOG.info("End requestInfoFromFR ");
        this.setUUID(result[0]);
    }
}
