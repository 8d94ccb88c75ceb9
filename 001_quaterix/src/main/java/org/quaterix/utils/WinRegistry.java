/*
 * Reads and deletes Windows registry values by running the reg command-line tool and parsing its
 * text output. Every public method goes through reg, which runs the command, collects its merged
 * output lines and returns null on a non-zero exit code, while any launch or read failure is
 * rethrown wrapped in InvocationTargetException. root maps only HKEY_LOCAL_MACHINE to HKLM and
 * every other handle to HKCU.
 */
package org.quaterix.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Windows registry access through the "reg" command.
 */
public class WinRegistry {
    public static final int HKEY_LOCAL_MACHINE = 0x80000002;

    private static String root(int hkey) {
        return hkey == HKEY_LOCAL_MACHINE ? "HKLM\\" : "HKCU\\";
    }

    private static List<String> reg(String... args) throws InvocationTargetException {
        List<String> lines = new ArrayList<String>();
        Process process = null;
        try {
            process = new ProcessBuilder(args).redirectErrorStream(true).start();
            // stdin is closed at once so the tool never waits for input.
            process.getOutputStream().close();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
            // The output is read to the end before waitFor, so the child cannot block on a full
            // pipe while we wait for it.
            if (process.waitFor() != 0) {
                return null;
            }
        } catch (Exception e) {
            throw new InvocationTargetException(e);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return lines;
    }

    public static String readString(int hkey, String key, String valueName)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        List<String> lines = reg("reg", "query", root(hkey) + key, "/v", valueName);
        if (lines == null) {
            return null;
        }
        for (String line : lines) {
            // A value line looks like "Name    REG_SZ    data"; splitting on a tab or runs of two
            // or more spaces, with a limit of 3, keeps data containing spaces whole in the third
            // part.
            String[] parts = line.trim().split("\\s{2,}|\\t", 3);
            if (parts.length == 3 && parts[0].equals(valueName) && parts[1].startsWith("REG_")) {
                return parts[2];
            }
        }
        return null;
    }

    public static List<String> readStringSubKeys(int hkey, String key)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // The trailing backslash is stripped so the prefix built below has exactly one separator.
        String full = root(hkey) + (key.endsWith("\\") ? key.substring(0, key.length() - 1) : key);
        List<String> lines = reg("reg", "query", full);
        List<String> result = new ArrayList<String>();
        if (lines == null) {
            return result;
        }
        // reg prints the full hive name: HKEY_LOCAL_MACHINE\..., not HKLM\...
        String shown = (hkey == HKEY_LOCAL_MACHINE ? "HKEY_LOCAL_MACHINE" : "HKEY_CURRENT_USER") + full.substring(4) + "\\";
        for (String line : lines) {
            if (line.regionMatches(true, 0, shown, 0, shown.length())) {
                result.add(line.substring(shown.length()));
            }
        }
        return result;
    }

    public static int deleteValue(int hkey, String key, String value)
            throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // Returns 1 when reg exits non-zero and 0 on success; /f skips the confirmation prompt.
        return reg("reg", "delete", root(hkey) + key, "/v", value, "/f") == null ? 1 : 0;
    }
}
