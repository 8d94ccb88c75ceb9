package org.quaterix.tcp.client.agentDataTransfer.commands;

//класс для отправки команды снятия с регистрации KKT на GUI программу
public class UnregisterCmd extends BaseCommand{
    /**
     * Without data the payload is the empty string, never null.
     */
    public UnregisterCmd(int id){
        this.id= id;
        this.name= "cmd_unregister";
        this.data= "";
    }
    public UnregisterCmd(int id, String data){
        this.id= id;
        this.name= "cmd_unregister";
        this.data= data;
    }
}
