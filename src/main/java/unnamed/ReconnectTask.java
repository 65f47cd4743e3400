package unnamed;

import com.torlazo.hpe.Service;

/**
 * The Runnable class that notifies the reconnect.
 */
public final class ReconnectTask implements Runnable {
	private Service mServiceObject;
	
	/**
	 * Constructor.
	 * @param service Service object.
	 */
	public ReconnectTask(final Service service) {
		// Kept as given; notifyReConnect receives it unchecked.
		mServiceObject = service;
	}

	@Override
	public final void run() {
		// Runs the service reconnect from the thread that executes this task.
		Service.notifyReConnect(mServiceObject);
	}

}
