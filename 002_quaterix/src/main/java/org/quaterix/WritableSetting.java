package org.quaterix;

/**
 * Настройка, имеющая значение на ккт и текущее значение. Текущее значение может
 * вычисляться на основании настройки, которая может быть прочитана с ккт (пример: в настройках ккт хранится доменное
 * имя сервера, но для работы ккту нужен ip. В этом случае объект {@link WritableSetting} {@code ofdIP} зависит от
 * {@link SettingValue} {@code ofdHost}).
 * Также текущее значение для настройки может вычисляться на основании информации,
 * недоступной ккт (например, ip-адреса сетевых интерфейсов).
 */
public class WritableSetting {
    private final SettingValue kktValue;
    private final SettingValue kktRelatedValue;
    private final ComputableValue computableValue;
    private final SettingValue currentValue;
    private String valueToWrite;
    private long lastComputedTime;

    public WritableSetting(int index, int packetId,
                           SettingValue kktRelatedValue,
                           ComputableValue computableValue) {
        this.kktValue = new SettingValue(index, packetId);
        // Packet id 0 is not used: SettingsManager builds packets only from kktValue's id.
        this.currentValue = new SettingValue(index, 0);
        this.kktRelatedValue = kktRelatedValue;
        this.computableValue = computableValue;
    }

    public SettingValue getKktValue() {
        return kktValue;
    }

    public SettingValue getKktRelatedValue() {
        return kktRelatedValue;
    }

    public SettingValue getCurrentValue() {
        return currentValue;
    }

    public String getValueToWrite() {
        return valueToWrite;
    }

    public void setValueToWrite(String valueToWrite) {
        this.valueToWrite = valueToWrite;
    }

    public void computeValue() {
        // Without a compute function, the current value is left untouched.
        if (computableValue == null) {
            return;
        }
        String computed = computableValue.compute(
                kktRelatedValue != null ? kktRelatedValue.getValue() : null);
        // A null result stores null and marks the value invalid, so nothing gets written.
        currentValue.setValue(computed);
        currentValue.setValid(currentValue.getValue() != null);
        // The timestamp moves only on success, so refreshIfExpired keeps retrying a failing
        // compute.
        if (computed != null) {
            lastComputedTime = System.currentTimeMillis();
        }
    }

    public long getLastComputedTime() {
        return lastComputedTime;
    }

    /**
     * Делает все значения исходной настройки и связанное с ней недействительными.
     */
    public void invalidateAll() {
        // The related value may be shared with another setting, which becomes invalid along with
        // it.
        kktValue.setValid(false);
        currentValue.setValid(false);
        if (kktRelatedValue != null) {
            kktRelatedValue.setValid(false);
        }
    }

    @Override
    public String toString() {
        return String.format("%s, current %s", kktValue, currentValue);
    }
}
