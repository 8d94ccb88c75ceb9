/*
 * Hands out one shared Mode per "ip:port" key, created on first request with the cool-down timeout
 * from ProxyConfig, or the default when no config is given. Repeated calls for the same address
 * return the same instance.
 */
package org.quaterix;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.quaterix.config.ProxyConfig;

/**
 * Keeps cool-down modes per ip:port.
 */
public class ModeManager {
    private final SettingsManager settings;
    private final Map<String, Mode> coolDownModes = new ConcurrentHashMap<>();
    private final Object coolDownModeLock = new Object();
    private final long coolDownModeTimeout;

    public ModeManager(ProxyConfig proxyConfig, SettingsManager settings) {
        coolDownModeTimeout = proxyConfig != null ? proxyConfig.getCoolDownModeTimeout() : ProxyConfig.DEFAULT_COOL_DOWN_MODE_TIMEOUT;
        this.settings = settings;
    }

    /**
     * Uses double-checked creation: a lock-free lookup first, then a second lookup under the lock,
     * so two threads asking for a new key still share one Mode.
     */
    public Mode getCoolDownMode(String ip, int port) {
        String key = ip + ":" + port;
        Mode mode = coolDownModes.get(key);
        if (mode != null) {
            return mode;
        }
        synchronized (coolDownModeLock) {
            Mode modeAgain = coolDownModes.get(key);
            if (modeAgain != null) {
                return modeAgain;
            } else {
                Mode newMode = new Mode(key, coolDownModeTimeout);
                coolDownModes.put(key, newMode);
                return newMode;
            }
        }
    }

}
