package org.quaterix.tcp.client.agentDataTransfer.commands;

//базовый класс команды обмена с GUI программой: FS id FS name FS data FS
public class BaseCommand {
    protected int id;
    protected String name;
    protected String data;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getCommand() {
        String fs = DataDelimeter.getDelimeter();
        return fs + id + fs + name + fs + data + fs;
    }
}
