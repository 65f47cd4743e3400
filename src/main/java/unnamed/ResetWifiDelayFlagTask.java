package unnamed;

import com.torlazo.hpe.receiver.HpnsNetworkStateReceiver;

import java.util.TimerTask;

/**
 * Timertask that sets the WiFi delay pending flag.
 * */
public final class ResetWifiDelayFlagTask extends TimerTask{
     /**
      * The receiver argument is not stored.
      */
     public ResetWifiDelayFlagTask(final HpnsNetworkStateReceiver receiver) {
    }
    /**
     * Runs on the thread of the Timer that scheduled it, not on the main thread.
     */
    public final void run() {
        // The flag is only ever set to true here, never cleared.
        HpnsNetworkStateReceiver.wifiDelayPending = true;
    }
}
