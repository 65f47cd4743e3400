package unnamed;

import com.torlazo.hpe.Service;

/**
 * The Runnable class for background service run.
 */
public final class ServiceRunnerTask implements Runnable {
	private Service mServiceObject;
	
	/**
	 * Constructor.
	 * @param service Service object.
	 */
	public ServiceRunnerTask(final Service service) {
		mServiceObject = service;
	}

	@Override
	public final void run() {
		// Runs the service reconnect from the thread that executes this task.
		Service.notifyReConnect(mServiceObject);
	}

}
