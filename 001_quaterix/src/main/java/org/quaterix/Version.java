/*
 * Holds the application version string that getVersion returns.
 */
package org.quaterix;

public class Version {
    public static String getVersion(){
        return version;
    }
    private static String version = "2.3.7";
}
