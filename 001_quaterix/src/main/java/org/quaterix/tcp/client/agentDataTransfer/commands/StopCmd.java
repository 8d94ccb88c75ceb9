package org.quaterix.tcp.client.agentDataTransfer.commands;

//класс для отправки команды остановки всей работы ClientAgent программы  на GUI
public class StopCmd extends BaseCommand{
    /**
     * Same layout as the other commands; only the name "cmd_stop" differs.
     */
    public StopCmd(int id, String data){
        this.id= id;
        this.name= "cmd_stop";
        this.data= data;
    }
}
