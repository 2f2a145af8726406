/*
 * Keeps the transaction database "transactions.db" for this app through Android's
 * SQLiteOpenHelper, with two tables: one row per transaction and a generic "tables" table of
 * versioned typed values. The constructor opens the database, which makes the framework run
 * onCreate on a fresh file or onUpgrade on an older version. It then runs onCreate itself, so
 * tables missing at that point are created. onUpgrade adds columns by ALTER TABLE, keyed on the
 * old schema version. dropTables removes both tables until the next helper is constructed.
 */
package br.com.midenor.easypayment.data.DAO.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseHelperCSV extends SQLiteOpenHelper {

    public static final String TABLE_TRANSACTION = "transactionDataDefault";
    public static final String COLUMN_TRANSACTION_ID = "column_transaction_id";
    public static final String COLUMN_TRANSACTION_AMOUNT = "column_amount";
    public static final String COLUMN_TRANSACTION_INSTALMENT = "column_instalment";
    public static final String COLUMN_TRANSACTION_DATE = "column_date";
    public static final String COLUMN_TRANSACTION_COMPANY_NAME = "company_name";
    public static final String COLUMN_TRANSACTION_STATUS = "column_status";
    public static final String COLUMN_TRANSACTION_TYPE = "column_type_of_transaction";
    public static final String COLUMN_TRANSACTION_CARD_BRAND = "column_card_brand";
    public static final String COLUMN_TRANSACTION_CARD_TYPE = "column_card_type";
    public static final String COLUMN_TRANSACTION_WORKING_KEY = "column_working_key";
    public static final String COLUMN_TRANSACTION_MODE_OF_ENCRYPT = "column_mode_of_encrypt";
    public static final String COLUMN_TRANSACTION_INDEX_OF_CIPHER = "column_index_of_cipher";
    public static final String COLUMN_TRANSACTION_ACQUIRER = "column_transaction_acquirer";
    public static final String COLUMN_TRANSACTION_AUTH_CODE = "column_transaction_auth_code";
    public static final String COLUMN_TRANSACTION_EC = "column_transaction_ec";
    public static final String COLUMN_TRANSACTION_PAN_MASKED = "column_pan_masked";
    public static final String COLUMN_TRANSACTION_NEED_ENCRYPT_PAN = "column_need_encrypt_pan";
    public static final String COLUMN_TRANSACTION_AID = "column_transaction_aid";
    public static final String COLUMN_TRANSACTION_CRYPTOGRAM = "column_transaction_cryptogram";
    public static final String COLUMN_TRANSACTION_APPLICATION_NAME = "column_transaction_application_name";
    public static final String COLUMN_TRANSACTION_MODE_OF_ENCRYPT_PAN = "column_transaction_mode_of_encrypt_pan";
    public static final String COLUMN_TRANSACTION_EXTERNAL_ID = "column_transaction_external_id";

    /**
     * A fresh database gets every column here, including those that onUpgrade adds by ALTER TABLE.
     * A new column must therefore go both here and into a new ALTER step guarded by the old
     * version, with DATABASE_VERSION raised. Status is an integer column, the need-encrypt flag is
     * int, and only the id and the first six data columns are not null.
     */
    private static final String DATABASE_CREATE = "create table IF NOT EXISTS " +
            TABLE_TRANSACTION +
            "( " +
            COLUMN_TRANSACTION_ID +
            " integer primary key, " +
            COLUMN_TRANSACTION_AMOUNT +
            " text not null, " +
            COLUMN_TRANSACTION_INSTALMENT +
            " text not null, " +
            COLUMN_TRANSACTION_DATE +
            " text not null, " +
            COLUMN_TRANSACTION_COMPANY_NAME +
            " text not null, " +
            COLUMN_TRANSACTION_TYPE +
            " text not null, " +
            COLUMN_TRANSACTION_STATUS +
            " integer not null, " +
            COLUMN_TRANSACTION_CARD_BRAND +
            " text," +
            COLUMN_TRANSACTION_CARD_TYPE +
            " text," +
            COLUMN_TRANSACTION_PAN_MASKED +
            " text," +
            COLUMN_TRANSACTION_NEED_ENCRYPT_PAN +
            " int," +
            COLUMN_TRANSACTION_MODE_OF_ENCRYPT +
            " text," +
            COLUMN_TRANSACTION_INDEX_OF_CIPHER +
            " text," +
            COLUMN_TRANSACTION_WORKING_KEY +
            " text," +
            COLUMN_TRANSACTION_ACQUIRER +
            " text, " +
            COLUMN_TRANSACTION_AUTH_CODE +
            " text, " +
            COLUMN_TRANSACTION_EC +
            " text," +
            COLUMN_TRANSACTION_AID +
            " text, " +
            COLUMN_TRANSACTION_CRYPTOGRAM +
            " text," +
            COLUMN_TRANSACTION_APPLICATION_NAME +
            " text," +
            COLUMN_TRANSACTION_MODE_OF_ENCRYPT_PAN +
            " text," +
            COLUMN_TRANSACTION_EXTERNAL_ID +
            " text)";

    /**
     * Used only by onUpgrade; each statement adds one nullable text column that DATABASE_CREATE
     * already declares for new installs.
     */
    private static final String DATABASE_ALTER_TRANSACTION_RECEIPT_AID = " ALTER TABLE " +
            TABLE_TRANSACTION +
            " ADD COLUMN " +
            COLUMN_TRANSACTION_AID +
            " text;";

    private static final String DATABASE_ALTER_TRANSACTION_RECEIPT_CRYPTOGRAM = " ALTER TABLE " +
            TABLE_TRANSACTION +
            " ADD COLUMN " +
            COLUMN_TRANSACTION_CRYPTOGRAM +
            " text;";

    private static final String DATABASE_ALTER_TRANSACTION_RECEIPT_APPLICATION = " ALTER TABLE " +
            TABLE_TRANSACTION +
            " ADD COLUMN " +
            COLUMN_TRANSACTION_APPLICATION_NAME +
            " text;";

    private static final String DATABASE_ALTER_TRANSACTION_CANCELATION_ENCRYPT = " ALTER TABLE " +
            TABLE_TRANSACTION +
            " ADD COLUMN " +
            COLUMN_TRANSACTION_MODE_OF_ENCRYPT_PAN +
            " text;";

    private static final String DATABASE_ALTER_TRANSACTION_EXTERNAL_ID = " ALTER TABLE " +
            TABLE_TRANSACTION +
            " ADD COLUMN " +
            COLUMN_TRANSACTION_EXTERNAL_ID +
            " text;";

    /**
     * Column names of the second table; COLUMN_TABLE_NAME holds the table name itself, "tables",
     * not a column.
     */
    public static final String COLUMN_TABLE_ID = "table_id";
    public static final String COLUMN_TABLE_VERSION = "table_version";
    public static final String COLUMN_TABLE_TYPE = "table_type";
    public static final String COLUMN_TABLE_VALUE = "table_value";
    public static final String COLUMN_TABLE_NAME = "tables";

    public static final String DATABASE_NAME = "transactions.db";

    /**
     * Raising this number makes the framework call onUpgrade with the stored version on the next
     * open; the ALTER steps below only cover old versions up to 77.
     */
    private static final int DATABASE_VERSION = 79;

    /**
     * The format fills the table name, then an autoincrement id, then version, type and value, all
     * text not null.
     */
    public static final String CREATE_TABLE = String.format(
            ("CREATE TABLE IF NOT EXISTS %s( %s integer not null primary key autoincrement, %s text not null, %s text not null,%s text not null)"),
            COLUMN_TABLE_NAME, COLUMN_TABLE_ID, COLUMN_TABLE_VERSION,
            COLUMN_TABLE_TYPE, COLUMN_TABLE_VALUE);

    public DataBaseHelperCSV(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // getWritableDatabase runs first, so any onUpgrade work happens before this extra
        // onCreate; the IF NOT EXISTS guards make the repeat call harmless and rebuild tables
        // removed by dropTables.
        this.onCreate(getWritableDatabase());
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        // Both statements use IF NOT EXISTS, so calling this on a database that already has the
        // tables changes nothing.
        database.execSQL(DATABASE_CREATE);
        database.execSQL(CREATE_TABLE);
    }

    /**
     * Drops both tables without closing the database; they return only when onCreate runs again,
     * as in the constructor.
     */
    public void dropTables() {
        SQLiteDatabase database;
        database = this.getWritableDatabase();
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_TRANSACTION);
        this.getReadableDatabase().execSQL("DROP TABLE IF EXISTS " + COLUMN_TABLE_NAME);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Logged at error level under the tag "SQL" on every upgrade.
        Log.e("SQL", "oldVersion " + oldVersion + " newVersion " + newVersion);

        // The checks are cumulative rather than else-if, so one upgrade applies every step newer
        // than the stored version; from version 76, for example, only the steps below 77 and below
        // 78 run, adding the encrypt-mode-PAN and external-id columns.
        if (oldVersion < 75) {
            db.execSQL(DATABASE_ALTER_TRANSACTION_RECEIPT_AID);
            db.execSQL(DATABASE_ALTER_TRANSACTION_RECEIPT_CRYPTOGRAM);
            db.execSQL(DATABASE_ALTER_TRANSACTION_RECEIPT_APPLICATION);
        }
        if (oldVersion < 77) {
            db.execSQL(DATABASE_ALTER_TRANSACTION_CANCELATION_ENCRYPT);
        }
        // A database already at version 78 runs no step here and only has its version number
        // raised to 79.
        if (oldVersion < 78) {
            db.execSQL(DATABASE_ALTER_TRANSACTION_EXTERNAL_ID);
        }

    }


}
