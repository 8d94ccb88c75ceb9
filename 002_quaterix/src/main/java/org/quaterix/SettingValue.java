/*
 * Holds one cached setting value with its index and request packet id, a validity flag and the
 * wall-clock time it last became valid, plus whether the device supports it.
 */
package org.quaterix;

public class SettingValue {
    private final int index;
    private final int packetId;
    private String value;
    private boolean isValid;
    private long lastValidTime;
    private boolean isSupported = true; // Default to supported

    public SettingValue(int index, int packetId) {
        this.index = index;
        this.packetId = packetId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isValid() {
        return isValid;
    }

    /**
     * Only marking the value valid refreshes lastValidTime; invalidating it keeps the old stamp,
     * which stays 0 until the first valid mark.
     */
    public void setValid(boolean valid) {
        isValid = valid;
        if (valid) {
            this.lastValidTime = System.currentTimeMillis();
        }
    }

    public int getIndex() {
        return index;
    }

    public int getPacketId() {
        return packetId;
    }

    public long getLastValidTime() {
        return lastValidTime;
    }

    @Override
    public String toString() {
        // Index 0 drops the ID prefix; for example, index 3 with value "5" that is valid prints
        // "ID 3 [5][X]".
        if (index != 0) {
            return String.format("ID %s [%s][%s]", index, value, isValid ? "X" : " ");
        }
        return String.format("[%s][%s]", value, isValid ? "X" : " ");
    }

    public boolean isSupported() {
        return isSupported;
    }

    public void setSupported(boolean supported) {
        isSupported = supported;
    }
}
