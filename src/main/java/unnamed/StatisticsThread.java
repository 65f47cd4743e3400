package unnamed;

/**
 * Thread that posts the local PN statistics report.
 */
public final class StatisticsThread extends Thread {
	/**
	 * The post runs on this new thread, not on the caller's.
	 */
	@Override
	public final void run() {
		StatisticsReporter.postStatisticInfo();
	}
}
