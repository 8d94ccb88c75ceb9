/*
 * Splits received text into command packets and turns each packet into a command object. A packet
 * is a leading character followed by three fields, each ended by the delimiter from DataDelimeter:
 * an integer id, a command name and a data value. getCommands cuts a buffer into such packets.
 * parse maps one packet to a RegisterCmd, UnregisterCmd or UpdateCmd, and returns null for unknown
 * names or malformed text. The single shared instance keeps the last parsed parts in fields.
 */
package org.quaterix.tcp.client.agentDataTransfer.utils;

import java.util.ArrayList;

import org.quaterix.tcp.client.agentDataTransfer.commands.BaseCommand;
import org.quaterix.tcp.client.agentDataTransfer.commands.DataDelimeter;
import org.quaterix.tcp.client.agentDataTransfer.commands.RegisterCmd;
import org.quaterix.tcp.client.agentDataTransfer.commands.UnregisterCmd;
import org.quaterix.tcp.client.agentDataTransfer.commands.UpdateCmd;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *CommandParser
 * check if recived command correct and can be send as command to FR by QuateRix
 *
 */
public class CommandParser {

    private final Logger LOG = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * Singleton
     */
    private CommandParser() {
    }

    private static class SingletonHolder {
        private static final CommandParser instance = new CommandParser();
    }

    public static CommandParser getInstance() {
        return SingletonHolder.instance;
    }


    /**
     * Delimiter
     */
    private final String FS = DataDelimeter.getDelimeter();

   /**
    * Command ffield
    */
    private int id = 0;
    /**
     * Together with id, these fields are overwritten by every parse call and keep the parts of the
     * most recent packet.
     */
    private String name = "";
    private String data = "";


    public ArrayList<String> getCommands(String strCmd) {
        ArrayList<String> strings = new ArrayList<>();
        int beginDelimiter = 0;
        int idBorder = 0;
        int nameBorder = 0;
        int dataBorder = 0;
        int beginPacketIndex = 0;
        String result;
        // Each pass takes the text from the packet start through the third delimiter after it.
        // With delimiter | the input "@0|cmd_update|0|@1|cmd_register|2|" finds borders 2, 13 and
        // 15, emits "@0|cmd_update|0|" and resumes at index 16. An empty string adds nothing, and
        // an incomplete tail is dropped.
        while ((dataBorder + 1) < strCmd.length()) {
            try {
                beginDelimiter = beginPacketIndex;
                // Searching from one past the packet start skips its first character, so a
                // delimiter there is not counted.
                idBorder = strCmd.indexOf(FS, beginDelimiter + 1);
                nameBorder = strCmd.indexOf(FS, idBorder + 1);
                dataBorder = strCmd.indexOf(FS, nameBorder + 1);
                // no complete packet left
                if (idBorder < 0 || nameBorder < 0 || dataBorder < 0) {
                    break;
                }

                result = strCmd.substring(beginPacketIndex, dataBorder + 1);
                beginPacketIndex = dataBorder + 1;
                strings.add(result);
            } catch (Exception e){
                e.printStackTrace();
                break;
            }

        }
        return strings;
    }

    /**
     * command parsing rules
     * for exmple:
     * @0|cmd_update|0|->
     * or
     * @1|cmd_register|2|->
     * or
     * @2|cmd_unregister|0|->
     * or
     * @2|some_incorrect_command|0|->
     * or
     * @1|cmd_register|6|->
     * or
     * incorrect val of delimiter - in str
     * @1~cmd_register~12~->
     */
    public BaseCommand parse(String strCmd) {
        int beginDelimiter = 0;
        int idBorder = strCmd.indexOf(FS, beginDelimiter + 1);
        int nameBorder = strCmd.indexOf(FS, idBorder + 1);
        int dataBorder = strCmd.indexOf(FS, nameBorder + 1);
        try {
            // A missing delimiter makes indexOf return -1, and a non-numeric id makes valueOf
            // fail; both reach the catch and return null. For "@1|cmd_register|2|->" the result is
            // RegisterCmd(1, "2").
            this.id = Integer.valueOf(strCmd.substring(beginDelimiter + 1, idBorder));
            this.name = strCmd.substring(idBorder + 1, nameBorder);
            this.data = strCmd.substring(nameBorder + 1, dataBorder);
            if (name.equals("cmd_register")){
                return new RegisterCmd(this.id, this.data);
            } else
            if (name.equals("cmd_unregister")) {
                return new UnregisterCmd(this.id, this.data);
            } else
            if (name.equals("cmd_update")) {
                return new UpdateCmd(this.id, this.data);
            } else return null;
        } catch (Exception e){
            LOG.error("CommandParser error {}", e.getMessage());
            return null;
        }
    }

}
