/*
 * Background thread that checks the hardware checker every 500 ms. When the checker reports a
 * needed mode change, the thread calls changeMode on its QuateRix. It runs until interrupted. An
 * interrupt during the sleep, or any other exception, ends the loop, sets the interrupt flag again
 * and logs the stop.
 */
package org.quaterix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceModeObserver extends Thread{
    private  static final Logger LOG = LoggerFactory.getLogger(ServiceModeObserver.class);

    private QuateRix quateRix;
    private ProxyModel model;
    private String logMark;
    //ms
    private static int CHECK_CONNECTION_PAUSE = 500;


    ServiceModeObserver(QuateRix quateRix, ProxyModel model){
        this.quateRix = quateRix;
        this.model = model;
        this.logMark = model.getLogMark();
        setName("ServiceModeObserver");
    }

    @Override
    public void run(){
        try {
            LOG.info(logMark + " ServiceModeObserver started, current mode is {}", quateRix.getQuateRixMode().toUpperCase());
            while (!Thread.interrupted()) {
                if(model.getHardwareChecker().isNeedChangeMode()){
                    // The flag is cleared before changeMode runs, so a new request raised during
                    // the change is seen on a later pass instead of being wiped.
                    model.getHardwareChecker().setNeedChangeMode(false);
                    quateRix.changeMode();
                }
                Thread.sleep(CHECK_CONNECTION_PAUSE);
            }
        } catch (Exception e) {
            Thread.currentThread().interrupt();
        }
        LOG.info(logMark + " ServiceModeObserver stopped {}", "");
    }
}
