/*
 * Reads the OS name, version and architecture system properties once per instance, with each
 * defaulting to an empty string. It answers platform questions by plain substring tests on them.
 */
package org.quaterix;

import java.io.File;

public class SystemInfo {

    private final String osName = System.getProperty("os.name", "");
    private final String osVersion = System.getProperty("os.version", "");
    private final String osArch = System.getProperty("os.arch", "");

    public String getOsName() {
        return osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    /**
     * Returns the platform's path-list separator, which is ':' on Unix-like systems and ';' on
     * Windows.
     */
    public String getZap() {
        return File.pathSeparator;
    }

    public boolean isLinux() {
        return osName.toLowerCase().contains("linux");
    }

    /**
     * True for any architecture string that contains "64", such as amd64 or aarch64.
     */
    public boolean isIs64BitOS() {
        return osArch.contains("64");
    }

    public boolean isTinyCore() {
        return osVersion.toLowerCase().contains("tinycore");
    }

    // serial_lib: RXTX takes gnu.io, JSSC and DEFAULT take jssc
    public boolean useRxTxLib(Enum<?> serialLib) {
        // Matches on the enum constant's name alone, so a constant named RXTX in any enum selects
        // it, and null gives false.
        return serialLib != null && "RXTX".equals(serialLib.name());
    }
}
