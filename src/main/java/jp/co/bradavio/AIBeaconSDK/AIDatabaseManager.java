/*
 * Stores beacon contact records and location records in a local SQLite database through one shared
 * helper built when the class loads. Each insert takes its row _id from a per-table counter in the
 * sequence table. The counter wraps from 1,000,000 back to 1, and INSERT OR REPLACE then
 * overwrites the row that already holds that _id. Reads page through a table in chunks of 20,000
 * rows and merge the chunks into one array. Deletes remove either a window of rows ordered by _id
 * or the whole table. perform() queues work onto the helper's single background thread.
 */
package jp.co.bradavio.AIBeaconSDK;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.io.File;
import java.util.Arrays;

class AIDatabaseManager extends SQLiteOpenHelper {

	public final static int DATABASE_VERSION = 1;
	public final static String DATABASE_NAME = "AIDatabase.db";

	/**
	 * Upper bound for the _id counter: once the next value would pass it, incrementSequence resets
	 * the counter to 1.
	 */
	static final int maxNumberOfRecordsPerTable = 1000000;
	static final int maxNumberOfRecordsProcessedAtOnce = 100000;
	/**
	 * Page size for the chunked reads in getContactInfo and getLocationInfo.
	 */
	static final int maxRecordNumberOfSplittingQuery = 20000;

	/**
	 * The _id values are not generated by SQLite; insertContactInfo supplies them from the
	 * sequence table.
	 */
	private final static String SQL_CREATE_CONTACT_INFO =	"CREATE TABLE IF NOT EXISTS contact_info " +
															"(" +
															"_id INTEGER PRIMARY KEY," +
															"unit_id TEXT," +
															"range INTEGER," +
															"rssi INTEGER," +
															"time INTEGER" +
															")";
	private final static String SQL_DELETE_CONTACT_INFO =	"DROP TABLE IF EXISTS contact_info";

	private final static String SQL_CREATE_LOCATION_INFO =	"CREATE TABLE IF NOT EXISTS location_info " +
															"(" +
															"_id INTEGER PRIMARY KEY," +
															"lat REAL," +
															"lon REAL," +
															"time INTEGER" +
															")";
	private final static String SQL_DELETE_LOCATION_INFO =	"DROP TABLE IF EXISTS location_info";

	// shared instance
	private static AIDatabaseManager sInstance = getInstance();

	/**
	 * Marker type for the work handed to perform(); it adds nothing to Runnable.
	 */
	public interface PerformBlock extends Runnable {
		// empty
	}

	// static methods
	private static void DebugLog(String message) {
		// Messages are passed to AILog.d only when the DEBUG_AIDatabaseManager build config flag
		// is true; the offset 1 skips this wrapper's own stack frame.
		if (AIUtils.getBuildConfigBoolean("DEBUG_AIDatabaseManager")) {
			AILog.d(message, 1);
		}
	}

	public static void logMessage(String message) {
		DebugLog(message);
	}

	public static void deleteContactInfo(long skip, long limit) {
		DebugLog("invoke");

		String sql = null;
		AIDatabaseManager db = AIDatabaseManager.sharedInstance();
		SQLiteDatabase database = db.getWritableDatabase();

		// With a positive limit, the rows at positions skip to skip+limit-1 in ascending _id order
		// are deleted. For example, skip 0 and limit 100 removes the 100 lowest _ids. A limit of
		// zero or less ignores skip and clears the table.
		if (limit > 0) {
			sql = "DELETE FROM contact_info" + " WHERE _id IN " + "(SELECT _id FROM contact_info ORDER BY _id ASC LIMIT " + skip + ", " + limit + ")";
		}
		else {
			sql = "DELETE FROM contact_info";
		}
		DebugLog("sql = " + sql);

		try {
			database.beginTransaction();
			database.execSQL(sql);
			database.setTransactionSuccessful();
		}
		catch (SQLException e) {
			DebugLog("SQLException: message = " + e.getMessage());
		}
		finally {
			database.endTransaction();
		}
	}

	/**
	 * Same windowed or whole-table delete as deleteContactInfo, applied to location_info.
	 */
	public static void deleteLocationInfo(long skip, long limit) {
		DebugLog("invoke");

		String sql = null;
		AIDatabaseManager db = AIDatabaseManager.sharedInstance();
		SQLiteDatabase database = db.getWritableDatabase();

		if (limit > 0) {
			sql = "DELETE FROM location_info" + " WHERE _id IN " + "(SELECT _id FROM location_info ORDER BY _id ASC LIMIT " + skip + ", " + limit + ")";
		}
		else {
			sql = "DELETE FROM location_info";
		}
		DebugLog("sql = " + sql);

		try {
			database.beginTransaction();
			database.execSQL(sql);
			database.setTransactionSuccessful();
		}
		catch (SQLException e) {
			DebugLog("SQLException: message = " + e.getMessage());
		}
		finally {
			database.endTransaction();
		}
	}

	public static AIContactInfo[] getContactInfo() {
		// Passes the table's current row count as the limit, so the whole table is read in chunks.
		return getContactInfo(0, DatabaseUtils.queryNumEntries(sharedInstance().getReadableDatabase(), "contact_info"));
	}

	private static AIDatabaseManager getInstance() {
		// This runs while the class initializes sInstance, so
		// AIBeaconApplication.applicationContext must already be set before any member of this
		// class is first used.
		Context context = AIBeaconApplication.applicationContext;
		return new AIDatabaseManager(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Reads up to limit rows starting at offset skip, ordered by _id, issuing one LIMIT query per
	 * chunk so that no single cursor holds the whole result.
	 */
	public static AILocationInfo[] getLocationInfo(long skip, long limit) {
		DebugLog("invoke");
		DebugLog("offset = " + skip + ", limit = " + limit);

		// query by splitting (workaround for 'CursorWindow: Window is full' )
		AIDatabaseManager db = AIDatabaseManager.sharedInstance();
		SQLiteDatabase database = db.getReadableDatabase();

		DebugLog("query by splitting (workaround for 'CursorWindow: Window is full')");
		// Ceiling division. For limit 45000: 45000/20000 = 2, plus 1 for the remainder, gives 3
		// queries. restCount is 5000, so the chunks are 20000, 20000 and 5000 rows.
		long repeat = limit / maxRecordNumberOfSplittingQuery + (limit % maxRecordNumberOfSplittingQuery != 0 ? 1 : 0);
		DebugLog("repeat = " + repeat);

		long restCount = limit % maxRecordNumberOfSplittingQuery;
		// Sized for the full request. If the table has fewer rows than requested, the array is
		// trimmed to the real count at the end.
		AILocationInfo[] tmpload = new AILocationInfo[(int)limit];

		database.beginTransaction();

		int total = 0;
		String sql = null;
		Long newskip = skip;
		Long newlimitparam = (long)0;
		int idx = 0;

		for (long index = 1; index <= repeat; index++) {
			// Only the final chunk takes the remainder, and only when limit is not a multiple of
			// 20000.
			newlimitparam = (restCount != 0 && repeat == index) ? restCount : maxRecordNumberOfSplittingQuery;
			sql = "SELECT * FROM location_info ";
			sql += " ORDER BY _id ASC";
			// A limit of 0 gives repeat 0, so the loop never runs and an empty array is returned.
			sql += (limit > 0) ? (" LIMIT " + newskip + ", " + newlimitparam) : "";
			sql += ";";

			Cursor cursor = database.rawQuery(sql, null);
			int count = cursor.getCount();
			total += count;

			while (cursor.moveToNext()) {
				double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
				double lon = cursor.getDouble(cursor.getColumnIndexOrThrow("lon"));
				long time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));

				tmpload[idx++] = new AILocationInfo(lat, lon, time);
			}
			cursor.close();

			// The offset moves forward by the chunk size, so the three queries in the example read
			// at skip, skip+20000 and skip+40000.
			newskip += newlimitparam;
		}

		database.endTransaction();
		DebugLog("query end");

		AILocationInfo[] loadedInfo = Arrays.copyOfRange(tmpload, 0, total);
		DebugLog("total = " + total);

		return loadedInfo;
	}

	/**
	 * Returns the counter's current value for the table, which becomes the new row's _id, and
	 * stores the next value. If the table has no row in sequence, or the query fails, it returns 0
	 * and the counter is not touched.
	 */
	private long getSequence(String name) {
		DebugLog("invoke");
		DebugLog("tableName = " + name);

		long seq = 0;

		String sql = "SELECT seq FROM sequence WHERE name=?;";
		String[] selectionArgs = {name};

		SQLiteDatabase database = getReadableDatabase();
		try {
			Cursor cursor = database.rawQuery(sql, selectionArgs);
			if (cursor.moveToNext()) {
				seq = cursor.getLong(cursor.getColumnIndexOrThrow("seq"));
				incrementSequence(name, seq);
			}
			cursor.close();
		}
		catch (SQLException e) {
			DebugLog("SQLException: message = " + e.getMessage());
		}

		DebugLog("seq = " + seq);

		return seq;
	}

	/**
	 * Concatenates the first column of every row returned by sqlite_version().
	 */
	public static String getSqliteVersion(SQLiteDatabase database) {
		String sql = "SELECT sqlite_version() AS sqlite_version;";
		Cursor cursor = database.rawQuery(sql, null);
		StringBuilder version = new StringBuilder();

		while (cursor.moveToNext()) {
			version.append(cursor.getString(0));
		}

		cursor.close();

		return version.toString();
	}

	private void incrementSequence(String name, long seq) {
		DebugLog("invoke");

		SQLiteDatabase database = getWritableDatabase();

		seq++;
		// Example: a stored 1000000 is handed out, then 1000001 exceeds the cap, so the counter
		// goes back to 1 and the next insert reuses _id 1.
		if (seq > maxNumberOfRecordsPerTable) {
			DebugLog("reset due to over limit");

			resetSequence(name);
			return;
		}

		String sql = "UPDATE sequence SET seq=? WHERE name=?;";
		Object[] bindArgs = { seq, name };

		try {
			database.beginTransaction();
			database.execSQL(sql, bindArgs);
			database.setTransactionSuccessful();
		}
		catch (SQLException e) {
			DebugLog("SQLException: message = " + e.getMessage());
		}
		finally {
			database.endTransaction();
		}
	}

	/**
	 * Inserts one contact row under the next sequence id and returns that id.
	 */
	public static long insertContactInfo(AIContactInfo bean) {
		DebugLog("invoke");

		if (bean == null) {
			return -1;
		}

		AIDatabaseManager db = AIDatabaseManager.sharedInstance();
		SQLiteDatabase database = db.getWritableDatabase();

		// The counter is advanced in its own transaction before the insert begins, so an insert
		// that fails afterwards still uses up this id.
		long newid = db.getSequence("contact_info");

		// REPLACE lets a wrapped id overwrite the older row that already has it.
		String sql = "INSERT OR REPLACE INTO contact_info (_id, unit_id, range, rssi, time) VALUES (?, ?, ?, ?, ?);";
		String unitId = bean.unitId();
		Integer range = bean.proximity();
		Integer rssi = bean.rssi();
		Long time = bean.time;
		Object[] bindArgs = { newid, unitId, range, rssi, time };

		try {
			database.beginTransaction();
			database.execSQL(sql, bindArgs);
			database.setTransactionSuccessful();
		}
		catch (SQLException e) {
			DebugLog("SQLException: message = " + e.getMessage());
			newid = -1;
		}
		finally {
			database.endTransaction();
		}

		// Returns -1 for a null bean or a failed insert.
		return newid;
	}

	/**
	 * Writes every element in one transaction, each under a fresh sequence id.
	 */
	public static long insertLocationInfo(AILocationInfo[] info) {
		DebugLog("invoke");

		if (info == null) {
			return -1;
		}

		if (info.length == 0) {
			return -1;
		}

		AIDatabaseManager db = AIDatabaseManager.sharedInstance();
		SQLiteDatabase database = db.getWritableDatabase();
		long newid = 0;

		try {
			// The sequence reads and updates made by getSequence nest inside this transaction on
			// the same database, so a rolled-back batch also rolls back the counter.
			database.beginTransaction();

			for (AILocationInfo bean : info) {
				long seq = db.getSequence("location_info");

				String sql = "INSERT OR REPLACE INTO location_info (_id, lat, lon, time) VALUES (?, ?, ?, ?);";
				Double lat = bean.lat;
				Double lon = bean.lon;
				Long time = bean.time;
				Object[] bindArgs = { seq, lat, lon, time };

				database.execSQL(sql, bindArgs);
				newid = seq;
			}

			database.setTransactionSuccessful();
		}
		catch (SQLException e) {
			DebugLog("SQLException: message = " + e.getMessage());
			newid = -1;
		}
		finally {
			database.endTransaction();
		}

		// The _id of the last row written. It is -1 for null or empty input, or when the batch was
		// rolled back.
		return newid;
	}

	/**
	 * Blocks run one at a time on the helper's HandlerThread, in the order they were posted.
	 */
	public static void perform(PerformBlock block) {
		AIDatabaseManager db = AIDatabaseManager.sharedInstance();
		db.handler.post(block);
	}

	private void resetSequence(String name) {
		DebugLog("invoke");

		// Sets the counter to 1, the first id handed out after a wrap.
		String sql = "UPDATE sequence SET seq=1 WHERE name=?;";
		Object[] bindArgs = { name };
		SQLiteDatabase database = getWritableDatabase();

		try {
			database.beginTransaction();
			database.execSQL(sql, bindArgs);
			database.setTransactionSuccessful();
		}
		catch (SQLException e) {
			DebugLog("SQLException: message = " + e.getMessage());
		}
		finally {
			database.endTransaction();
		}
	}

	public static AIDatabaseManager sharedInstance() {
		return sInstance;
	}

	// members
	private Context context = null;
	private String dbName = null;
	HandlerThread handlerThread;
	Handler handler;

	// constructor
	private AIDatabaseManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);

		DebugLog("instance created");
		this.context = context;
		this.dbName = name;

		DebugLog("context = " + this.context);
		DebugLog("dbName = " + this.dbName);

		String threadName = "jp.co.bradavio.AIBeaconSDK.AIDatabaseManagerThread";
		DebugLog("threadName = " + threadName);
		// A single background thread backs handler, which perform() posts to.
		handlerThread = new HandlerThread(threadName, Process.THREAD_PRIORITY_BACKGROUND);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());

		// The first task on the thread opens the database, which triggers onCreate on first use,
		// and then logs the SQLite version.
		handler.post(new Runnable() {
			@Override
			public void run() {
				SQLiteDatabase db = getReadableDatabase();
				logMessage("db = " + db);

				String sqliteVersion = getSqliteVersion(db);
				logMessage("sqlite version: " + sqliteVersion);
			}
		});
	}

	// implements SQLiteOpenHelper
	@Override
	public void onCreate(SQLiteDatabase db) {
		DebugLog("invoke");

		// Without a context, onCreate returns before any table is created.
		if (context == null) {
			DebugLog("context is null");
			return;
		}

		File filePath = context.getDatabasePath(dbName);
		DebugLog("filePath = " + filePath);

		String sql = null;

		try {
			DebugLog("create table 'contact_info'");
			sql = SQL_CREATE_CONTACT_INFO;
			db.execSQL(sql);

			DebugLog("create table 'location_info'");
			sql = SQL_CREATE_LOCATION_INFO;
			db.execSQL(sql);

			DebugLog("create sequence");
			// One counter row per data table, keyed by table name; seq starts at 1 through its
			// default.
			sql = "CREATE TABLE IF NOT EXISTS sequence (name TEXT PRIMARY KEY, seq INTEGER DEFAULT 1);";
			db.execSQL(sql);

			Object[] args = { "contact_info", "location_info" };
			// IGNORE keeps existing counters if the rows are already present.
			sql = "INSERT OR IGNORE INTO sequence (name) VALUES (?), (?);";
			db.execSQL(sql, args);
		}
		catch (SQLException e) {
			DebugLog("SQLException: message = " + e.getMessage());
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVer, int newVer) {
		DebugLog("invoke");
		// A downgrade takes the same drop-and-recreate path as an upgrade.
		onUpgrade(db, oldVer, newVer);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		DebugLog("invoke");

		String sql = null;

		// All three tables are dropped, so every stored record and counter is lost. If a DROP
		// fails, for example because sequence does not exist, the error is logged and onCreate
		// still runs.
		try {
			DebugLog("delete table 'contact_info'");
			db.execSQL(SQL_DELETE_CONTACT_INFO);

			DebugLog("delete table 'location_info'");
			db.execSQL(SQL_DELETE_LOCATION_INFO);

			DebugLog("delete sequence");
			sql = "DROP TABLE sequence;";
			db.execSQL(sql);
		}
		catch (SQLException e) {
			DebugLog("SQLException: message = " + e.getMessage());
		}

		onCreate(db);
	}

	/**
	 * Same chunked paging as getLocationInfo, applied to contact_info.
	 */
	public static AIContactInfo[] getContactInfo(long skip, long limit) {
		DebugLog("invoke");
		DebugLog("offset = " + skip + ", limit = " + limit);

		// query by splitting (workaround for 'CursorWindow: Window is full' )
		AIDatabaseManager db = AIDatabaseManager.sharedInstance();
		SQLiteDatabase database = db.getReadableDatabase();

		DebugLog("query by splitting (workaround for 'CursorWindow: Window is full')");
		long repeat = limit / maxRecordNumberOfSplittingQuery + (limit % maxRecordNumberOfSplittingQuery != 0 ? 1 : 0);
		DebugLog("repeat = " + repeat);

		long restCount = limit % maxRecordNumberOfSplittingQuery;
		AIContactInfo[] tmpload = new AIContactInfo[(int)limit];

		database.beginTransaction();

		int total = 0;
		String sql = null;
		Long newskip = skip;
		Long newlimitparam = (long)0;
		int idx = 0;

		for (long index = 1; index <= repeat; index++) {
			newlimitparam = (restCount != 0 && repeat == index) ? restCount : maxRecordNumberOfSplittingQuery;
			sql = "SELECT * FROM contact_info ";
			sql += " ORDER BY _id ASC";
			sql += (limit > 0) ? (" LIMIT " + newskip + ", " + newlimitparam) : "";
			sql += ";";

			Cursor cursor = database.rawQuery(sql, null);
			int count = cursor.getCount();
			total += count;

			while (cursor.moveToNext()) {
				AIContactInfo bean = new AIContactInfo();

				String unitId = cursor.getString(cursor.getColumnIndexOrThrow("unit_id"));
				int range = cursor.getInt(cursor.getColumnIndexOrThrow("range"));
				int rssi = cursor.getInt(cursor.getColumnIndexOrThrow("rssi"));
				long time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));

				bean.unitId = unitId;
				// The stored range column maps back onto the bean's proximity field.
				bean.proximity = range;
				bean.rssi = rssi;
				bean.time = time;
				tmpload[idx++] = bean;
			}
			cursor.close();

			newskip += newlimitparam;
		}

		database.endTransaction();
		DebugLog("query end");

		AIContactInfo[] loadedInfo = Arrays.copyOfRange(tmpload, 0, total);

		DebugLog("total = " + total);

		return loadedInfo;
	}

	// enum
	public enum SentResultCode {
		/**
		 * Result codes with integer values -1, 0 and 1, kept in value.
		 */
		Error(-1), ContinueSending(0), EndOfData(1);
		final int value;

		SentResultCode(int value) {
			this.value = value;
		}
	}
}
