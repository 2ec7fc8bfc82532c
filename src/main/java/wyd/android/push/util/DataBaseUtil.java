/*
 * Stores, for each pair of notify unique id and notice name, how many times a notice should be
 * shown, how many times it has been shown, and the date after which its row is dropped. All of
 * this lives in one SQLite table, created when the database is first opened. Each method opens the
 * database, runs one statement and closes it again. SQLite errors are printed rather than thrown,
 * so a failed write leaves the table as it was.
 */
package wyd.android.push.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/** SQLite数据库表操作类 */
public class DataBaseUtil extends SQLiteOpenHelper {
	
	/** 日志标记 */
	private static final String TAG = "DataBaseUtil";
	
	/** 输出调试日志 */
	private static final void printLog(String info) {
		if (0 < info.length()) {
			Log.i(TAG, info);
		}
	}
	
	/** 数据库文件名 */
	private static final String DB_FILENAME = "task.db";
	
	/** 数据库表名 */
	private static final String DB_TABLENAME = "t_record";
	
	/** 数据库版本 */
	private static final int DB_VERSION = 1;
	
	public DataBaseUtil(Context context) {
		// A null cursor factory gives default cursors. Raising DB_VERSION makes onUpgrade drop and
		// rebuild the table.
		super(context, DB_FILENAME, null, DB_VERSION);
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The composite primary key allows one row for each unique id and notice name pair, so a
		// second insert of the same pair throws.
		String strSQLBuilder = 
			"CREATE TABLE IF NOT EXISTS " + DB_TABLENAME + " (" +
			"uniqueId varchar(256) NOT NULL, " +//每次任务的唯一ID
			"noticeName varchar(256) NOT NULL, " +	//通知名称
			"targetTime INTEGER NOT NULL, " +	//通知目标执行次数
			"execTime INTEGER NOT NULL, " +	//通知实际执行次数
			"expiryDate varchar(256) NOT NULL, " +	//通知过期日期（过期后该条记录作废）
			"PRIMARY KEY(uniqueId ASC, noticeName)" +
			")";
		printLog(strSQLBuilder);
		db.execSQL(strSQLBuilder);
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping the table loses all stored counts, and the table is then rebuilt empty.
		db.execSQL("DROP TABLE IF EXISTS " + DB_TABLENAME);
		onCreate(db);
	}

	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#getDatabaseName()
	 */
	@Override
	public String getDatabaseName() {
		return DB_FILENAME;
	}
	
	/**
	 * 获取数据库路径
	 * @return 数据路路径
	 */
	public String getDatabasePath() {
		// Opening the readable database here also creates the file and the table if they do not
		// exist yet.
		SQLiteDatabase db = getReadableDatabase();
		String strPath = db.getPath();
		db.close();
		return strPath;
	}
	
	/**
	 * 判断当前任务是否执行完成
	 * @param strGUID - 计划任务ID
	 * @param strNoticeName - 任务名称
	 * @return true 任务已执行完成
	 * @return false 任务未执行完成
	 */
	public boolean getTaskState(String strGUID, String strNoticeName) {
		boolean isComplete = false;
		SQLiteDatabase db = getReadableDatabase();
		int nExecTime = 0;
		int nTargetTime = 0;
		try {
			Cursor rs = db.rawQuery("SELECT targetTime, execTime FROM " + DB_TABLENAME + " " + 
					"WHERE uniqueId=?" + " AND " + 
					"noticeName=?", 
					new String[] {strGUID, strNoticeName});
			// The primary key allows at most one row. With no row, both values stay 0.
			while (rs.moveToNext()) {
				nTargetTime = rs.getInt(rs.getColumnIndex("targetTime"));
				nExecTime = rs.getInt(rs.getColumnIndex("execTime"));
				printLog("Complete State: " + Integer.toString(nExecTime) + "/" + Integer.toString(nTargetTime));
			}
			rs.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		db.close();
		// A target of 0, whether from a missing row or a stored 0, counts as not complete. For
		// example, 3 runs against a target of 3 is complete, while 2 of 3 is not.
		if (nTargetTime != 0) {
			isComplete = nExecTime >= nTargetTime;
		}
		return isComplete;
	}
	
	/**
	 * 创建一个计划任务记录
	 * @param strGUID - 任务ID
	 * @param strNoticeName - 任务名称
	 * @param nTargetTime - 任务目标执行次数
	 * @param strExpiryDate - 任务过期日期
	 */
	public void createRecord(String strGUID, String strNoticeName, int nTargetTime, String strExpiryDate) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL(
				"INSERT INTO " + DB_TABLENAME + " " + 
				"(uniqueId, noticeName, targetTime, execTime, expiryDate) " + 
				"VALUES(?, ?, ?, ?, ?)",
				new Object[] { strGUID, strNoticeName, nTargetTime, 0, strExpiryDate });
			// Reached only if the insert succeeded. Otherwise endTransaction rolls back, as it
			// does on a duplicate key.
			db.setTransactionSuccessful();
		} catch(SQLiteException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	/**
	 * 更新计划任务实际执行次数
	 * @param strGUID - 任务ID
	 * @param strNoticeName - 任务名称
	 */
	public void updateRecord(String strGUID, String strNoticeName) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			// The increment happens inside SQL, so the read and the write are one statement. A
			// missing row updates nothing.
			db.execSQL(
				"UPDATE " + DB_TABLENAME + " " + 
				"SET execTime=execTime+1 " +
				"WHERE uniqueId=?" + " AND " + 
				"noticeName=?",
				new Object[] { strGUID, strNoticeName });
			db.setTransactionSuccessful();
		} catch(SQLiteException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		db.close();
	}
	
	/**
	 * 删除一条计划任务记录
	 * @param strGUID - 任务ID
	 * @param strNoticeName - 任务名称
	 */
	public void deleteRecord(String strGUID, String strNoticeName) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			db.execSQL(
					"DELETE FROM " + DB_TABLENAME + " " + 
					"WHERE uniqueId=?" + " AND " + 
					"noticeName=?", 
					new Object[] { strGUID, strNoticeName });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		db.close();
	}
	
	/**
	 * 清除过期日期早于指定日期的记录
	 * @param strCurDate - 当前日期
	 */
	public void clearExpiried(String strCurDate) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			// Compares the values as text. With yyyyMMdd strings of equal length this matches date
			// order, and a row whose expiry equals the given date stays.
			db.execSQL(
					"DELETE FROM " + DB_TABLENAME + " " + 
					"WHERE expiryDate < ?", 
					new Object[] { strCurDate });
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		db.close();
	}

}
