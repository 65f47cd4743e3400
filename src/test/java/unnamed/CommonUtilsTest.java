/*
 * Checks that CommonUtils reads the app and account ids from the host's meta-data and packs dotted
 * IPv4 text into a long.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.torlazo.hpe.ServiceHost;

import org.junit.Test;

public class CommonUtilsTest extends ServiceHost {

	@Test
	public void idsComeFromTheAppsMetaData() {
		assertEquals(APP_ID, CommonUtils.getAppId(app));
		assertEquals("acct", CommonUtils.getAccountId(app));
		meta.putInt("HPNS_APP_ID", 0);
		// An app id of 0 is treated like a missing one and gives -1; a missing account gives an
		// empty string.
		assertEquals(-1, CommonUtils.getAppId(app));
		meta.clear();
		assertEquals(-1, CommonUtils.getAppId(app));
		assertEquals("", CommonUtils.getAccountId(app));
	}

	@Test
	public void ip2LongPutsTheFirstOctetLowest() {
		assertEquals(1L + (2L << 8) + (3L << 16) + (4L << 24), CommonUtils.ip2Long("1.2.3.4"));
		assertEquals(0xFFFFFFFFL, CommonUtils.ip2Long("255.255.255.255"));
		assertEquals(0L, CommonUtils.ip2Long("1.2.3"));
		assertEquals(0L, CommonUtils.ip2Long(""));
	}
}
