package org.quaterix.tcp.client.agentDataTransfer.commands;

//разделитель в строке для разделения нескольких команд, читаемых из TCP потока
public class DataDelimeter {
    /**
     * The separator is one character with code 28, built once and shared by every caller.
     */
    private static final String delimeter= (char)28+"";
    public static String getDelimeter(){
        return delimeter;
    }
}
