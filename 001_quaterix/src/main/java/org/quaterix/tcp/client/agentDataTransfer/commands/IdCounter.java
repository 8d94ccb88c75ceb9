package org.quaterix.tcp.client.agentDataTransfer.commands;

import java.util.concurrent.atomic.AtomicInteger;

//класс для генерации id команд для отсылки на GUI программу, чтоб соответствие отосланым командам
public class IdCounter {
    private AtomicInteger atomicInteger= new AtomicInteger(0);
    public IdCounter(){}
    public int getId(){return atomicInteger.get();}
    /**
     * Increments, then wraps once past 100, so ids run 1..100 and then 0. After 100 the next id is
     * 0, not 101.
     */
    public int insrementId(){
        atomicInteger.addAndGet(1);
        if (atomicInteger.get() > 100) {atomicInteger.set(0);}
        return atomicInteger.get();
    }
}
