/*
 * Runs the service's startup in a fixed order: logging and the registration store, then the crash
 * handler, the engine adapter, the receivers and the statistics report. Clearing the stopped flag,
 * which ServiceHandler checks before each message, is the final step.
 */
package unnamed;

import com.torlazo.hpe.Service;
import com.torlazo.hpe.jni.HpnsEngineAdapter;

/**
 * The Runnable class for the initialization of PN engine. 
 */
public final class EngineInitTask implements Runnable {
	private Service mServiceObject;
	
	/**
	 * Constructor.
	 * @param service Service object.
	 */
	public EngineInitTask(final Service service) {
		mServiceObject = service;
	}
	
	@Override
	public void run() {
		HpnsLog.init(Service.getAppContext());
		RegistrationStore.initialize();
		Service.setupExceptionHandler(mServiceObject, Service.getAppContext());
		Service.enableService(Service.getAppContext());
		// Until this runs, CrashHandler leaves out its engine lines and DnsResolveTask returns
		// without a lookup.
		Service.engineAdapter = new HpnsEngineAdapter(Service.getAppContext());
		Service.engineAdapter.nmSystemInit();
		Service.registerNetworkReceiver(mServiceObject);
		Service.registerMediaReceiver(mServiceObject);
        Service.registerPostRspReceiver(mServiceObject);
        Service.reportStatistics(Service.getAppContext(), Service.getServiceHandler());
		Service.setStopped(mServiceObject, false);
        HpnsLog.logDebug("HpnsService", "PN svn number is: " + Service.getProtocolCode(mServiceObject) +
        		",SDK ver: 8");
	}
}
