/*
 * Drives SettingsManager through a full sync against an in-memory printer table, answering each
 * request it emits, and collects the values it writes with command 12. The cases show that
 * resolved addresses are written only where they differ from the table. They also show that
 * nothing is written when use_dns_resolving=false is set or when the names are localhost.
 */
package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.quaterix.config.ProxyConfig;
import org.quaterix.reader.ComPacket;
import org.quaterix.tcp.BackgroundHostResolver;
import org.quaterix.utils.ComUtils;

/** Which printer settings the sync writes (73, the printer's own IP, depends on this machine and is left out). */
class SettingsManagerTest {

    /** runs the sync against a printer table; returns the writes as setting -> value */
    static Map<String, String> writes(String config, String... table) {
        // Each entry is split at its first '=', so "91=" becomes key 91 with an empty value rather
        // than a missing one.
        Map<String, String> kkt = new HashMap<>();
        for (String s : table) {
            kkt.put(s.split("=")[0], s.split("=", 2)[1]);
        }
        SettingsManager settings = new SettingsManager(
                new BackgroundHostResolver(Executors.newScheduledThreadPool(1), new ProxyConfig(config)), 60000);
        Map<String, String> first = sync(settings, kkt);
        // a new shift syncs again (73 is unsupported where it is not in the table): the same writes
        assertEquals(first, sync(settings, kkt));
        return first;
    }

    /**
     * requestAll queues the requests, and the loop answers each packet before pulling the next
     * one, until getPacketToSend returns null.
     */
    static Map<String, String> sync(SettingsManager settings, Map<String, String> kkt) {
        settings.requestAll();
        Map<String, String> writes = new TreeMap<>();
        ComPacket request;
        while ((request = settings.getPacketToSend()) != null) {
            byte[] b = request.getPacketBody();
            // The parameter text lies between the first 8 bytes and the last 3 bytes of the body.
            // Its fields are split on 0x1C: the setting number comes first and, for a write, the
            // new value third.
            String[] params = new String(b, 8, b.length - 11).split("\u001c");
            String value = kkt.get(params[0]);
            if (request.getPacketCommand().equals("12")) {
                writes.put(params[0], params[2]);
            }
            // A setting absent from the table is answered with code "03" and no value, and a
            // setting present in the table with "00" and its value. For example, 73 is missing
            // from every table here, so its read gets "03".
            byte[] answer = ComUtils.makePiritCommand(request.getPacketId(), request.getPacketCommand(),
                    value == null ? "03" : "00", value == null ? "" : value);
            settings.processResponse(new ComPacket(answer, ComPacket.STATUS.END, request.getPacketId(), request.getPacketCommand()));
        }
        writes.remove("73");
        return writes;
    }

    @Test
    void resolvedAddressesAreWrittenOnlyWhereTheyDiffer() {
        Map<String, String> expected = new TreeMap<>();
        expected.put("75", "127.0.0.2");
        expected.put("91", "127.0.0.5");
        assertEquals(expected, writes("", "77=127.0.0.2", "75=0.0.0.0", "203=127.0.0.4", "201=127.0.0.4",
                "93=okp://127.0.0.5:7790", "91=", "92=7790"));
    }

    @Test
    void nothingIsWrittenWithoutResolvingOrForLocalhost() {
        // Both tables still contain addresses that differ, so the empty result comes from the
        // config and from the localhost names alone.
        assertEquals(new TreeMap<>(), writes("use_dns_resolving=false", "77=127.0.0.2", "75=0.0.0.0"));
        assertEquals(new TreeMap<>(), writes("", "77=localhost", "75=0.0.0.0", "93=localhost:7790", "91=", "92="));
    }
}
