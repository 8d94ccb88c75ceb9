/*
 * Process-wide key-value store reached through one lazily created instance, for sharing objects
 * between parts of the program.
 */
package org.quaterix.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Хранилище контекста для использования в виде синглтона
 */
public class ContextStore {

    private static volatile ContextStore instance;
    public static ContextStore getInstance() {
        // Double-checked locking: the volatile field and the recheck under the lock let only one
        // instance be built.
        ContextStore localInstance = instance;
        if (localInstance == null) {
            synchronized (ContextStore.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new ContextStore();
                }
            }
        }
        return localInstance;
    }


    /**
     * ConcurrentHashMap rejects null keys and values with NullPointerException.
     */
    private Map<String, Object> store = new ConcurrentHashMap<>();

    public Object get(Object key){
        return store.get(key);
    }

    public Object put(String key, Object value){
        return store.put(key, value);
    }
}
