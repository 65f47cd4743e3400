package unnamed;

import com.torlazo.hpe.receiver.HpnsNetworkStateReceiver;

import java.util.TimerTask;

/**
 * Timertask that sets the mobile delay pending flag.
 * */
public final class ResetMobileDelayFlagTask extends TimerTask{
     /**
      * The receiver argument is not stored.
      */
     public ResetMobileDelayFlagTask(final HpnsNetworkStateReceiver receiver) {
    }
    /**
     * Runs on the thread of the Timer that scheduled it, not the main thread.
     */
    public final void run() {
        HpnsNetworkStateReceiver.mobileDelayPending = true;
    }
}
