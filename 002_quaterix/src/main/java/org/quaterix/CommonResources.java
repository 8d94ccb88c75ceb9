/*
 * Process-wide singleton reached through getInstance. It holds the shared ProxyConfig and a map of
 * ProxyModel instances keyed by integer. The map is a plain HashMap with no synchronization.
 * entrySet returns the map's live view, so changes made through it reach the stored models.
 */
package org.quaterix;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.quaterix.config.ProxyConfig;

public class CommonResources {
    private CommonResources() {
    }

    private static final CommonResources INSTANCE = new CommonResources();

    private ProxyConfig proxyConfig = null;
    private Map<Integer, ProxyModel> serviceModels = new HashMap<>();

    public static CommonResources getInstance() {
        return INSTANCE;
    }

    public Set<Map.Entry<Integer, ProxyModel>> entrySet() {
        return serviceModels.entrySet();
    }

    public ProxyConfig getProxyConfig() {
        return proxyConfig;
    }

    public void setProxyConfig(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    public ProxyModel getProxyModel(Integer key) {
        return serviceModels.get(key);
    }

    public void putProxyModel(Integer key, ProxyModel value) {
        serviceModels.put(key, value);
    }
}
