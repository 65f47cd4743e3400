/*
 * Creates and resets statistics.db, a single-table SQLite file at schema version 1 holding one
 * message count per app id.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper class for the PN statistics database.
 * */
public final class StatisticsDbHelper extends SQLiteOpenHelper {
    StatisticsDbHelper(final Context context) {
	    super(context, "statistics.db", null, 1);
	    HpnsLog.logDebug("DatabaseHelper", "PN statistics | database helper init");
    }

    public final void onCreate(final SQLiteDatabase db) {
        try {
        	// _appId is the primary key, so each app id has at most one row, which updateCount
        	// rewrites in place.
        	db.execSQL("create table statistics(_appId integer primary key autoincrement, msgCount text)");
        	HpnsLog.logDebug("DatabaseHelper", "PN statistics | table:statistics created");
        } catch (Exception e) {
        	HpnsLog.logWarn("DatabaseHelper", "PN statistics | creat table:statistics error");
        }
    }

    /**
     * Drops and recreates the table whatever the version numbers, losing every stored count;
     * resetTable calls it with 0, 0 to clear the table.
     */
    public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        db.execSQL("drop table if exists statistics");
        HpnsLog.logDebug("DatabaseHelper", "PN statistics | table:statistics dropped");
        onCreate(db);  
    }
}
