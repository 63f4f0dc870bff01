/*
 * Manages the SQLite database holding BABY_RECORD rows through one lazily created shared instance.
 * Inserts, counts and listings are tied to the user and baby currently stored in PrefManager. When
 * no baby info is stored, insert returns false, count returns 0 and the list is empty. Each method
 * opens the database, does its work and closes it again. Changing the version drops and recreates
 * the table, so stored rows are lost.
 */
package com.calromex.moabebe.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calromex.moabebe.model.BabyInfo;
import com.calromex.moabebe.model.BabyRecordModel;
import com.calromex.moabebe.model.UserInfo;
import com.calromex.moabebe.util.LogUtil;
import com.calromex.moabebe.util.PrefManager;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

    private static final String TAG = "DBHelper";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which wipes the
     * table.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "Moabebe.db";

    private static final String VARCHAR_TYPE = " VARCHAR";
    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA = ",";

    /**
     * _ID is an INTEGER PRIMARY KEY, so SQLite assigns it on insert. All other columns are TEXT,
     * so numbers are stored as strings: a file length of 2048 is kept as "2048".
     */
    private static final String CREATE_TABLE_SQL =
            "CREATE TABLE " + DBConstants.BabyRecord.TABLE_NAME + " (" +
                    DBConstants.BabyRecord._ID + " INTEGER PRIMARY KEY," +
                    DBConstants.BabyRecord.COLUMN_NAME_ID + TEXT_TYPE + COMMA +
                    DBConstants.BabyRecord.COLUMN_NAME_UID + TEXT_TYPE + COMMA +
                    DBConstants.BabyRecord.COLUMN_NAME_BID + TEXT_TYPE + COMMA +
                    DBConstants.BabyRecord.COLUMN_NAME_TITLE + TEXT_TYPE + COMMA +
                    DBConstants.BabyRecord.COLUMN_NAME_FILE_PATH + TEXT_TYPE + COMMA +
                    DBConstants.BabyRecord.COLUMN_NAME_FILE_NAME + TEXT_TYPE + COMMA +
                    DBConstants.BabyRecord.COLUMN_NAME_FILE_LENGTH + TEXT_TYPE + COMMA +
                    DBConstants.BabyRecord.COLUMN_NAME_REG_DATE + TEXT_TYPE +
                    " )";


    private static final String DROP_TABLE_SQL = "DROP TABLE IF EXISTS " + DBConstants.BabyRecord.TABLE_NAME;


    private static DBHelper instance;


    /**
     * The first call creates the helper with the context it is given; later calls return that same
     * object and ignore their argument.
     */
    public static DBHelper getInstance(Context context){

        if(instance == null) {
            instance = new DBHelper(context);
        }

        return instance;
    }

    private Context context;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_SQL);
        LogUtil.e(TAG, "onCreate.. table 생성");
    }

    /**
     * Rather than migrating, this drops the table and builds it again empty, whatever the old and
     * new version numbers are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.e(TAG, "onUpgrade(), oldVersion : " + oldVersion + ", newVersion : " + newVersion);
        db.execSQL(DROP_TABLE_SQL);
        db.execSQL(CREATE_TABLE_SQL);
    }

    /**
     * Returns true only when baby info exists and the insert yields a row id. The uid and bid come
     * from preferences, not from the model. Any exception is caught and reported as false.
     */
    public boolean insertBabyRecordData(BabyRecordModel model) {
        boolean result = false;

        try {

            UserInfo ui = PrefManager.getUserInfo(context);
            BabyInfo bi = PrefManager.getBabyInfo(context);

            if (bi != null) {

                ContentValues values = new ContentValues();
                values.put(DBConstants.BabyRecord.COLUMN_NAME_UID, ui.getIdx());
                values.put(DBConstants.BabyRecord.COLUMN_NAME_BID, bi.getIdx());
                values.put(DBConstants.BabyRecord.COLUMN_NAME_TITLE, model.getTitle());
                values.put(DBConstants.BabyRecord.COLUMN_NAME_FILE_PATH, model.getFilePath());
                values.put(DBConstants.BabyRecord.COLUMN_NAME_FILE_NAME, model.getFileName());
                // Prefixing "" turns the number into text, matching the TEXT column;
                // getBabyRecordList parses it back with Integer.valueOf.
                values.put(DBConstants.BabyRecord.COLUMN_NAME_FILE_LENGTH, "" + model.getFileLength());
                values.put(DBConstants.BabyRecord.COLUMN_NAME_REG_DATE, "" + model.getRegDate());

                SQLiteDatabase db = getWritableDatabase();
                long retValue = db.insert(DBConstants.BabyRecord.TABLE_NAME, null, values);

                // SQLiteDatabase.insert returns -1 on failure and the new row id otherwise.
                if (retValue != -1) {
                    db.close();
                    result = true;
                }
            }

        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Counts rows for the current user and baby. It returns 0 when no baby info is stored, when
     * the cursor is null or when it has no first row.
     */
    public int getBabyRecordTotalCount(){

        int resultCount = 0;
        SQLiteDatabase db = getReadableDatabase();
        UserInfo ui = PrefManager.getUserInfo(context);
        BabyInfo bi = PrefManager.getBabyInfo(context);

        if(bi != null) {
            long lCount = DatabaseUtils.queryNumEntries(db, DBConstants.BabyRecord.TABLE_NAME);
            // The ids are bound as strings through String.valueOf, which matches the TEXT uid and
            // bid columns.
            Cursor c = db.rawQuery("SELECT count(*) FROM " + DBConstants.BabyRecord.TABLE_NAME + " WHERE " + DBConstants.BabyRecord.COLUMN_NAME_UID + " = ? AND " + DBConstants.BabyRecord.COLUMN_NAME_BID + " = ?",
                    new String[]{String.valueOf(ui.getIdx()), String.valueOf(bi.getIdx())});

            if (c != null) {

                if (c.moveToFirst())
                    resultCount = c.getInt(0);

                c.close();
            }
            db.close();
        }

        return resultCount;
    }

    /**
     * Returns the current user's and baby's records sorted by reg_date descending. Because that
     * column is TEXT, the order follows string comparison.
     */
    public ArrayList<BabyRecordModel> getBabyRecordList(){

        ArrayList<BabyRecordModel> itemList = new ArrayList<>();

        UserInfo ui = PrefManager.getUserInfo(context);
        BabyInfo bi = PrefManager.getBabyInfo(context);

        if(bi != null) {
            SQLiteDatabase db = getReadableDatabase();

            String query = "SELECT * FROM " + DBConstants.BabyRecord.TABLE_NAME + " WHERE " + DBConstants.BabyRecord.COLUMN_NAME_UID + " = ? AND " + DBConstants.BabyRecord.COLUMN_NAME_BID + " = ? ORDER BY " + DBConstants.BabyRecord.COLUMN_NAME_REG_DATE + " DESC";
            LogUtil.d(DBHelper.class.getName(), "getBabyRecordList Query : "+query);

            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(ui.getIdx()), String.valueOf(bi.getIdx())});

            if (cursor != null) {

                while (cursor.moveToNext()) {
                    BabyRecordModel item = new BabyRecordModel();

                    item.setId(cursor.getInt(cursor.getColumnIndexOrThrow(DBConstants.BabyRecord._ID)));
                    item.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(DBConstants.BabyRecord.COLUMN_NAME_TITLE)));
                    item.setFilePath(cursor.getString(cursor.getColumnIndexOrThrow(DBConstants.BabyRecord.COLUMN_NAME_FILE_PATH)));
                    item.setFileName(cursor.getString(cursor.getColumnIndexOrThrow(DBConstants.BabyRecord.COLUMN_NAME_FILE_NAME)));
                    // Reverses the "" + length done at insert. A stored value that is not an
                    // integer string makes Integer.valueOf throw NumberFormatException.
                    item.setFileLength(Integer.valueOf(cursor.getString(cursor.getColumnIndex(DBConstants.BabyRecord.COLUMN_NAME_FILE_LENGTH))));
                    item.setRegDate(cursor.getString(cursor.getColumnIndexOrThrow(DBConstants.BabyRecord.COLUMN_NAME_REG_DATE)));

                    itemList.add(item);
                }

                cursor.close();
            }

            db.close();
        }

        return itemList;
    }





    /**
     * Deletes by the local _ID alone, without the user or baby filter. It returns true whenever no
     * exception occurs, even if no row matched and the logged count is 0.
     */
    public boolean deleteBabyRecordData(int idx) {
        boolean result = false;

        try {

            SQLiteDatabase db = getWritableDatabase();

            // idx is an int, so the concatenated clause is always numeric, for example "_id = 5".
            int count = db.delete(DBConstants.BabyRecord.TABLE_NAME, DBConstants.BabyRecord._ID + " = " + idx, null);
            LogUtil.d(TAG, "deleteBabyRecordData(), resultCount : "+count);

            db.close();

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
