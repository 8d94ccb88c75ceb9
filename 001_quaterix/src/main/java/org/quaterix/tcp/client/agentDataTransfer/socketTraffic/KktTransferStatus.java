/*
 * Holds the KKT registered flag, false by default, in an AtomicBoolean so that the status thread
 * can write it and other threads can read it; each change is logged at debug level.
 */
package org.quaterix.tcp.client.agentDataTransfer.socketTraffic;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KktTransferStatus {
    private static final Logger LOG = LoggerFactory.getLogger(KktTransferStatus.class);
    private AtomicBoolean kktRegistered= new AtomicBoolean(false);
    public boolean getIsRegistered(){return  kktRegistered.get();}
    public void setIsRegistered(boolean newValue){
        kktRegistered.set(newValue);
        LOG.debug("Set registered KKT {}",newValue);
    }
}
