package org.quaterix.tcp.client.agentDataTransfer.commands;

//класс для отправки команды на обновление обновления ПО на GUI программе
public class UpdateCmd extends BaseCommand{
    /**
     * Constant names are compared as text against command data, so renaming one changes what the
     * GUI must send.
     */
    public enum UpdateFlag{UPDATE_KKT, UPDATE_AGENT}
    public UpdateCmd(int id){
        this.id= id;
        this.name= "cmd_update";
        this.data= "";
    }
    public UpdateCmd( int id, String data){
        this.id= id;
        this.name= "cmd_update";
        this.data= data;
    }
}
