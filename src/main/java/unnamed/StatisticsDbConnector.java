package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Vector;

/**
 * Database connector class for statistics. 
 * */
public final class StatisticsDbConnector {	
	private StatisticsDbHelper helper;
    /**
     * The database handle is static and shared by all connectors, so the static getCount works
     * once any instance exists.
     */
    private static SQLiteDatabase db;
    /**
     * The list holds at most one connector, because getInstance always returns the first entry.
     */
    private static Vector<StatisticsDbConnector> connectors = new Vector<StatisticsDbConnector>();
    private StatisticsDbConnector(final Context context) {
    	try {
    		helper = new StatisticsDbHelper(context);
    		db = helper.getWritableDatabase();
    		HpnsLog.logDebug("DbConnector", "PN statistics | db init");
    	} catch (Exception e) {
    		HpnsLog.logWarn("DbConnector", "PN statistics | creat database: error");
    	}
    }
    
    /**
     * Get the instance of database connector.
     * @param context Application context.
     * @return  instance of database connector.
     * */
    public static synchronized StatisticsDbConnector getInstance(final Context context) {
    	for (StatisticsDbConnector connector : connectors) {
    		// The shared handle is reopened if it was closed. The first connector is returned even
    		// when reopening fails.
    		if (!db.isOpen()) {
				try {
					db = connector.helper.getWritableDatabase();
				} catch (Exception e) {
					HpnsLog.logWarn("DbConnector", "PN statistics | getWritableDatabase error");
				}
    		}
        	return connector;
        }

        // If creating the database failed, db stays null and later queries throw
        // NullPointerException.
        StatisticsDbConnector newConnector = new StatisticsDbConnector(context);
        connectors.add(newConnector);
        return newConnector;  	
    }
    
    /**
     * Insert a new record with a message count of 1 into database.
     * @param appId Application identification string.
     * @param msgCount Message count.
     * @return row number.
     * */
    public final synchronized long insertRecord(final String appId, final int msgCount) {
        ContentValues values = new ContentValues();
        values.put("_appId", appId);
        // The msgCount argument is ignored, so every new row starts at 1. If the appId already
        // exists, insert fails and returns -1.
        values.put("msgCount", 1);
        return db.insert("statistics", null, values);
    }
    
    /**
     * Query message count via app identifier.
     * @param appId Application identification string.
     * @return stored message count plus one, or -1 if no record exists.
     * */
    public static synchronized int getCount(final String appId) {
    	// For example, a stored count of 3 returns 4, and a missing appId returns -1. The caller
    	// gets the value an update would write.
    	int currentMsgCount = -1;
    	Cursor cursor = null;	
		String[] columns = new String[] { "_appId", "msgCount" };
		String whereClause = "_appId = ?";
		String[] whereArgs = new String[] { appId };
		// This throws NullPointerException if no connector has been created yet.
		cursor = db.query("statistics", columns, whereClause, whereArgs, null,
				null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				currentMsgCount = cursor.getInt(cursor
						.getColumnIndex("msgCount"));
				currentMsgCount++;
				break;
			}
			cursor.close();
		}
		HpnsLog.logDebug("DbConnector", "PN statistics |  getCount get count : " + currentMsgCount);
		return currentMsgCount;
    }
    
    /**
     * Query all of message count from database.
     * @return full data table of pair <appId, msgCount>.
     * */
    public final synchronized Cursor queryAllCounts() {    	
		String[] columns = new String[] { "_appId", "msgCount" };
		String whereClause = null;
		String[] whereArgs = null;
		Cursor cursor = db.query("statistics", columns, whereClause, whereArgs, null,
				null, null);
		// The caller owns the cursor and must close it.
		return cursor;
    }
    
    /**
     * Update message count.
     * @param appId Application identification string.
     * */
    public final synchronized void updateCount(final String appId) {
    	// If the appId has no row, the count stays -1 and the update matches no rows, so nothing
    	// changes.
    	int currentMsgCount = -1;
    	Cursor cursor = null;	
		String[] columns = new String[] { "_appId", "msgCount" };
		String whereClause = "_appId = ?";
		String[] whereArgs = new String[] { appId };
		cursor = db.query("statistics", columns, whereClause, whereArgs, null,
				null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				currentMsgCount = cursor.getInt(cursor
						.getColumnIndex("msgCount"));
				currentMsgCount++;
				break;
			}
			cursor.close();
		}
		HpnsLog.logDebug("DbConnector", "PN statistics |  update get count : " + currentMsgCount);
		ContentValues values = new ContentValues();
		values.put("_appId", appId);
		values.put("msgCount", currentMsgCount);
		db.update("statistics", values, "_appId=?", new String[] {appId});
    }
    
    /**
     * Drop and recreate the statistics table.
     * */
    public final synchronized void resetTable() {
    	if (helper != null) {
    		// The version numbers are ignored by onUpgrade, which only drops and recreates the
    		// table.
    		helper.onUpgrade(db, 0, 0);
    	}
    }
}
