/*
 * Resolves one host name on whatever thread runs it and hands the address to the engine adapter as
 * a packed int. A null or zero lookup result, or any exception, is logged and recorded through
 * StatisticsReporter as a net error.
 */
package unnamed;

import com.torlazo.hpe.Service;

import java.net.InetAddress;

/**
 * Runnable class of task for resolving PN server address via DNS. 
 */
public final class DnsResolveTask implements Runnable {
	private String mHost;

	/**
	 * Constructor.
	 * @param host String of host name.
	 */
	public DnsResolveTask(final String host) {
		mHost = host;
	}

	
	@Override
	public final void run() {
		try {
    		long ip = 0;
    		
    		// Checked before the lookup so no DNS query is made without an engine to take the
    		// answer; this return records no net error.
    		if (Service.engineAdapter == null) {
    			HpnsLog.logWarn("HpnsPlatformAdapter", 
    					"getIpViaDNS | " + "Service.mEngineAdapter is null");
    			return;
    		}	    			
	    		
    		InetAddress inetAddr = InetAddress.getByName(mHost);
    		if (inetAddr == null) {
    			HpnsLog.logDebug("HpnsPlatformAdapter",
    					"getIpViaDNS | " + "get DNS address = null");
                StatisticsReporter.setNetErrorType
                        (StatisticsReporter.statusFlag);
    			return;
    		}
    		
   			ip = CommonUtils.ip2Long(inetAddr.getHostAddress());
   			if (ip == 0) {
   				HpnsLog.logDebug("HpnsPlatformAdapter",
    					"getIpViaDNS | " + "get DNS ip = 0");
                StatisticsReporter.setNetErrorType
                        (StatisticsReporter.statusFlag);
   				return;
    		} else {
    			// The cast keeps the low 32 bits, so a last octet of 128 or more arrives as a
    			// negative int.
    			Service.engineAdapter.nmsProcessDnsResult((int) ip);
    			return;
    		}
    	} catch (Exception e) {
    		HpnsLog.logDebugException(e);
			HpnsLog.logDebug("HpnsPlatformAdapter",
					"getIpViaDNS | "
					+ "get DNS system exception");
            StatisticsReporter.setNetErrorType
                    (StatisticsReporter.statusFlag);
    	}		
	}
}
