/*
 * Names the one table of baby recordings and its columns. BabyRecord inherits BaseColumns, so its
 * _ID column becomes the integer primary key that DBHelper creates the table with and deletes rows
 * by.
 */
package com.calromex.moabebe.database;

import android.provider.BaseColumns;

public class DBConstants {

    public static abstract class BabyRecord implements BaseColumns {

        public static final String TABLE_NAME = "BABY_RECORD";

        public static final String COLUMN_NAME_ID = "id";
        public static final String COLUMN_NAME_UID = "uid";
        public static final String COLUMN_NAME_BID = "bid";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_FILE_PATH= "file_path";
        public static final String COLUMN_NAME_FILE_NAME= "file_name";
        public static final String COLUMN_NAME_FILE_LENGTH= "file_length";
        public static final String COLUMN_NAME_REG_DATE= "reg_date";

    }


}
