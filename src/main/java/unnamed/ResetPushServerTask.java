/*
 * Re-sends the push server address, IP, ports and heartbeat cycle kept in Service's static fields
 * to the engine adapter.
 */
package unnamed;

import com.torlazo.hpe.Service;

/**
 * The Runnable class for reset push server information.
 * */
public final class ResetPushServerTask implements Runnable {
    @Override
    public final void run() {
        // With no engine yet created the task does nothing and does not reschedule itself.
        if (Service.engineAdapter != null) {
            HpnsLog.logDebug("HpnsSDK", "After 12s, service is running, mEngineAdapter is not null,reset push server");
            Service.engineAdapter.nmsRestPushSeverInfo(Service.pushServerAddr,
                    Service.pushServerIp,
                    Service.pushServerPort,
                    Service.heartBeatCycle,
                    Service.pushServerTcpPort);
        }
    }
}
