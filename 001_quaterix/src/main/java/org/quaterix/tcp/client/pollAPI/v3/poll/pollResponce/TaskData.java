/*
 * String key-value data of a task. Adding a key that is already present replaces its value, and an
 * unknown key gives null.
 */
package org.quaterix.tcp.client.pollAPI.v3.poll.pollResponce;

import java.util.HashMap;
import java.util.Map;

public class TaskData {
    private Map<String, String> data = new HashMap<>();

    public void addData(String key, String value) {
        data.put(key, value);
    }

    public String getData(String key) {
        return data.get(key);
    }
}
