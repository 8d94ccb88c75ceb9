package org.quaterix.tcp.client.agentDataTransfer.commands;

//класс для отправки команды регистрации ККТ на GUI программу
public class RegisterCmd extends BaseCommand{
    /**
     * The name "cmd_register" is compared as a literal in GuiClientListenerThread, so both must
     * stay identical.
     */
    public RegisterCmd(int id, String data){
        this.id= id;
        this.name= "cmd_register";
        this.data= data;
    }
}
