package unnamed;

/**
 * The Runnable class for posting the local PN statistics report. 
 */
public final class StatisticsPostTask implements Runnable {

	/**
	 * There is no state, so one instance may run any number of times.
	 */
	public StatisticsPostTask() {
		super();
	}
	
	@Override
	public final void run() {
		// The report is posted on whatever thread runs this task.
		StatisticsReporter.postStatisticInfo();
	}

}
