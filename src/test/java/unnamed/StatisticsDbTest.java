/*
 * Tests the per-app counts of received messages that SDK.appReceiveOneMsg stores through
 * StatisticsDbConnector, and the connector's own insert, update, lookup and reset rules.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.os.Environment;

import com.torlazo.hpe.SDK;
import com.torlazo.hpe.ServiceHost;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class StatisticsDbTest extends ServiceHost {

	/**
	 * Reads every row as app id (column 0) mapped to count (column 1), and closes the cursor after
	 * use.
	 */
	private Map<String, Integer> stored() {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		Cursor cursor = StatisticsDbConnector.getInstance(app).queryAllCounts();
		while (cursor.moveToNext()) {
			counts.put(cursor.getString(0), cursor.getInt(1));
		}
		cursor.close();
		return counts;
	}

	@Test
	public void receivedMessagesAreCountedPerApp() {
		SDK.appReceiveOneMsg(app, "77");
		SDK.appReceiveOneMsg(app, "77");
		SDK.appReceiveOneMsg(app, "78");
		assertEquals(Integer.valueOf(2), stored().get("77"));
		assertEquals(Integer.valueOf(1), stored().get("78"));
	}

	@Test
	public void nothingIsCountedWithoutExternalStorage() {
		// With external storage unmounted, appReceiveOneMsg stores no row at all.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		SDK.appReceiveOneMsg(app, "77");
		assertEquals(0, stored().size());
	}

	@Test
	public void connectorRules() {
		StatisticsDbConnector db = StatisticsDbConnector.getInstance(app);
		assertEquals(-1, StatisticsDbConnector.getCount("5"));
		// a new row starts at 1 whatever count is given; a second insert of the app id fails
		db.insertRecord("5", 9);
		// The insert result is a row id, and -1 marks the rejected duplicate.
		assertEquals(-1L, db.insertRecord("5", 1));
		// getCount answers the stored count plus one
		assertEquals(2, StatisticsDbConnector.getCount("5"));
		db.updateCount("5");
		assertEquals(3, StatisticsDbConnector.getCount("5"));
		// Updating an app id that has no row does not create one, so its count stays -1.
		db.updateCount("6");
		assertEquals(-1, StatisticsDbConnector.getCount("6"));
		// After a reset the earlier row is gone, and the lookup again answers -1.
		db.resetTable();
		assertEquals(-1, StatisticsDbConnector.getCount("5"));
	}
}
