/*
 * Checks the CommandParser singleton. getCommands cuts a stream into whole frames of the form FS
 * id FS name FS data FS and holds back an unfinished tail. parse turns a frame into the command
 * class for its name, with a numeric id and the data, and getCommand builds the same framing.
 * Unknown names, other delimiters and a non-numeric id all parse to null.
 */
package org.quaterix.tcp.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.quaterix.tcp.client.agentDataTransfer.commands.BaseCommand;
import org.quaterix.tcp.client.agentDataTransfer.commands.RegisterCmd;
import org.quaterix.tcp.client.agentDataTransfer.commands.UnregisterCmd;
import org.quaterix.tcp.client.agentDataTransfer.utils.CommandParser;

/** Tray commands: FS id FS name FS data FS, several in one read, a part left for later. */
public class CommandParserTest {
    static final String FS = "\u001c";
    final CommandParser parser = CommandParser.getInstance();

    @Test
    void streamSplitsIntoWholeCommandsThatParse() {
        String register = FS + "1" + FS + "cmd_register" + FS + "1234" + FS;
        String unregister = FS + "2" + FS + "cmd_unregister" + FS + "0" + FS;
        // The third frame stops after a partial name, so only the first two are returned.
        List<String> commands = parser.getCommands(register + unregister + FS + "3" + FS + "cmd_upd");
        assertEquals(Arrays.asList(register, unregister), commands);
        BaseCommand cmd = parser.parse(commands.get(0));
        assertTrue(cmd instanceof RegisterCmd);
        assertEquals(1, cmd.getId());
        assertEquals("1234", cmd.getData());
        assertTrue(parser.parse(commands.get(1)) instanceof UnregisterCmd);
        assertEquals(register, new RegisterCmd(1, "1234").getCommand(), "replies to the tray framed the same way");
    }

    @Test
    void unknownOrMisframedCommandIsNull() {
        // Each input breaks one rule: an unknown name, '@' and '~' instead of FS, and the id "x"
        // that is not a number.
        assertNull(parser.parse(FS + "2" + FS + "some_incorrect_command" + FS + "0" + FS));
        assertNull(parser.parse("@1~cmd_register~12~"));
        assertNull(parser.parse(FS + "x" + FS + "cmd_register" + FS + "12" + FS));
    }
}
