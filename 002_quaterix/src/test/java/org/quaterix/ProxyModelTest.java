/*
 * Builds a ProxyModel over two unopened ComConnectors and a default ProxyConfig. It checks two
 * decisions: whether trySwitchToTCPMode turns TCP read mode on after a given last POS command, and
 * which commands isFnKeyModeCommand accepts. Each case takes a fresh model so that no earlier
 * command or pending packet carries over.
 */
package org.quaterix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.quaterix.com.ComConnector;
import org.quaterix.config.ProxyConfig;
import org.quaterix.reader.ComPacket;

/** When the printer's ENQ may switch to TCP mode, and which POS requests enter FN-key mode. */
class ProxyModelTest {

    static ProxyModel model() {
        return new ProxyModel(new ComConnector("phys"), new ComConnector("virt"), "P1", "", null, new ProxyConfig(""));
    }

    /**
     * Records the command as the latest one from the virtual side, unless it is null, which stands
     * for a POS that has sent nothing. It then attempts the switch and reports the resulting mode.
     */
    static boolean tcpAfter(ProxyModel model, String command) {
        if (command != null) {
            model.onNewVirtualCommand(command);
        }
        model.trySwitchToTCPMode();
        return model.isTcpReadMode();
    }

    @Test
    void tcpModeWaitsForQuietPosButNotForStatusPolls() {
        assertTrue(tcpAfter(model(), null));
        assertTrue(tcpAfter(model(), "04"));
        assertTrue(tcpAfter(model(), "81"));
        // Commands 04 and 81 still let the switch happen, but 30 holds it back.
        assertFalse(tcpAfter(model(), "30"));
        ProxyModel busy = model();
        // A device-info packet sent to the physical side and never answered is enough to keep TCP
        // mode off.
        busy.sendCommandToPhysical(ProxyModel.makeGetDevInfoComPacket());
        assertFalse(tcpAfter(busy, null));
    }

    @Test
    void documentOpeningWithShiftClosedEntersFnKeyMode() {
        ProxyModel model = model();
        // With the shift closed, which is the default here, command 30 with first parameter "2" or
        // "19" and command 79 with "53" enter the mode, while "1" does not for either command.
        assertTrue(model.isFnKeyModeCommand(ProxyModel.makeCommand(0x30, 0x31, ComPacket.STATUS.END, "2", "1")));
        assertTrue(model.isFnKeyModeCommand(ProxyModel.makeCommand(0x30, 0x31, ComPacket.STATUS.END, "19")));
        assertFalse(model.isFnKeyModeCommand(ProxyModel.makeCommand(0x30, 0x31, ComPacket.STATUS.END, "1")));
        assertTrue(model.isFnKeyModeCommand(ProxyModel.makeCommand(0x79, 0x31, ComPacket.STATUS.END, "53")));
        assertFalse(model.isFnKeyModeCommand(ProxyModel.makeCommand(0x79, 0x31, ComPacket.STATUS.END, "1")));
        // Once the settings mark the shift as open, the same 30 with "2" no longer enters the
        // mode.
        model.getSettings().setShiftOpened(true);
        assertFalse(model.isFnKeyModeCommand(ProxyModel.makeCommand(0x30, 0x31, ComPacket.STATUS.END, "2")));
    }
}
