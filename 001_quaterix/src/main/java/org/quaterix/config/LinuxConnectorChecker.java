/*
 * Looks for the device among USB devices on Linux by reading sysfs. For each entry of the devices
 * directory, it scans the uevent file for a line that starts with a fixed PRODUCT prefix. On a
 * match, it takes the first name in that device's tty subfolder and builds a device path from it.
 * The boolean method only reports whether such a path was found.
 */
package org.quaterix.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxConnectorChecker {
    private static final Logger LOG = LoggerFactory.getLogger(LinuxConnectorChecker.class);
    private static String linuxPathSerial = "/sys/bus/usb/devices";

    public static String chekPiritLinuxConnection(){
        // Empty means no device found; it stays empty when the directory is missing, which
        // checkPidVidPiritLinuxConnection reports as false.
        String result = "";
        File serialFolder = new File(linuxPathSerial);
        LOG.trace("DevicesFolder exist - {}", serialFolder.exists());
        if (serialFolder.exists()){
            File[] listOfDevices = serialFolder.listFiles();
            for (int i = 0; i < listOfDevices.length; i++) {
                LOG.trace("Device - {} " + listOfDevices[i].getName());
                // Devices without a uevent file are skipped after a trace line.
                File uevent = new File(listOfDevices[i].getAbsolutePath()+"/uevent");
                if (uevent.exists()){
                    Scanner scanner = null;
                    try {
                        LOG.trace("Uevent file exist - {} ","");
                        scanner = new Scanner(uevent.getAbsoluteFile());
                        while (scanner.hasNextLine()) {
                            boolean existProduct = false;
                            String line = scanner.nextLine();
                            // check PID VID
                            if (line.startsWith("PRODUCT=483/5740/")){
                                existProduct = true;
                                LOG.trace("Product exist - {} ","");
                                File tty = new File(listOfDevices[i].getAbsolutePath()+"/tty");
                                if (tty.exists()){
                                    File[] listTTY = tty.listFiles();
                                    if (listTTY.length>0){
                                        // For example, a tty folder holding ttyACM0 yields
                                        // /dev/ttyACM0; only the first listed entry is used, and
                                        // File.listFiles does not guarantee any order.
                                        result = "/dev/" + listTTY[0].getName();
                                        // The break leaves only the line loop of this uevent file;
                                        // the device loop goes on, so a later matching device
                                        // replaces result and the last match wins.
                                        break;
                                    } else {
                                        LOG.trace("No device name in current device folder - {} ","");
                                    }
                                } else {
                                    LOG.trace("No device folder in current device folder - {} ","");
                                }
                            } if (!existProduct) LOG.trace("No product PID VID in current device folder - {} ","");
                        }
                    } catch (FileNotFoundException e) {
                        // An unreadable uevent file is printed and skipped; finally closes the
                        // scanner in every case.
                        e.printStackTrace();
                    } finally {
                        if (scanner != null) {
                            scanner.close();
                        }
                    }
                } else {
                    LOG.trace("No uevent file in current device folder - {} ","");
                }
            }
        }
        LOG.trace("Device path is - {}", result);
        return result;
    }

    public static boolean checkPidVidPiritLinuxConnection() {
        return !chekPiritLinuxConnection().equals("");
    }
}
