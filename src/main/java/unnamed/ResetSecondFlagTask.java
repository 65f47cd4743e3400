package unnamed;

import com.torlazo.hpe.receiver.HpnsNetworkStateReceiver;

import java.util.TimerTask;

/**
 * Timertask that sets the mobile delay pending flag.
 * */
public final class ResetSecondFlagTask extends TimerTask{
     /**
      * The receiver argument is not stored.
      */
     public ResetSecondFlagTask(final HpnsNetworkStateReceiver receiver) {
    }
    public final void run() {
        HpnsNetworkStateReceiver.mobileDelayPending = true;
    }
}
