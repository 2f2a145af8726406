/*
 * Keeps the configuration database "transactionDataXml" through Android's SQLiteOpenHelper:
 * acquirers, AID and CAPK tables with a version and an acquirer id per row, products with their
 * card-handling settings, and BIN ranges, services and plans that each point to a product. Like
 * the transaction helper, the constructor opens the database, so the framework runs onCreate or
 * onUpgrade, and then calls onCreate again. Every CREATE statement uses IF NOT EXISTS, so the
 * second call only creates tables that are missing. onUpgrade adds one column to the product table
 * for databases older than version 74. dropTables removes every table and closes the connection.
 */
package br.com.midenor.easypayment.data.DAO.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseHelperXml extends SQLiteOpenHelper {

    public static final String TABLE_BIN = "table_bin";
    private static final String DATABASE_NAME = "transactionDataXml";
    public static final String TABLE_PRODUCT = "table_products";
    public static final String TABLE_SERVICES = "table_service";
    public static final String TABLE_PLAN = "table_plan";
    public static final String TABLE_CAPK = "table_capk";
    public static final String TABLE_AID = "table_aid";
    private static final String TABLE_ACQUIRER = "table_acquirer";

    public static final String COLUMN_CAPK_ID = "capk_id";
    public static final String COLUMN_CAPK_TABLE = "capk_table";
    public static final String COLUMN_CAPK_VERSION = "version_capk";
    public static final String COLUMN_AID_ID = "aid_id";
    public static final String COLUMN_AID_TABLE = "aid_table";
    public static final String COLUMN_AID_VERSION = "version_aid";
    public static final String ACQUIRER_ID = "acquirer_id";
    public static final String ACQUIRER_NAME = "name";

    private static final String COLUMN_SERVICES_ID = "column_service_id";
    public static final String COLUMN_SERVICES_NAME = "column_service_name";
    public static final String COLUMN_SERVICES_PRODUCT_ID = "column_service_product_id";

    public static final String COLUMN_PLAN_ID = "column_plan_id";
    public static final String COLUMN_PLAN_MDR = "column_plan_mdr";
    public static final String COLUMN_PLAN_ANTECIPT_PERCENT = "column_plan_antecipt_percent";
    public static final String COLUMN_PLAN_RATE = "column_plan_rate";
    public static final String COLUMN_PLAN_MIN = "column_plan_min";
    public static final String COLUMN_PLAN_MAX = "column_plan_max";
    public static final String COLUMN_PLAN_PRODUCT_ID = "column_plan_product_id";

    public static final String COLUMN_PRODUCT_TYPE = "product_type";
    public static final String COLUMN_PRODUCT_LABEL_NAME = "product_label_name";
    public static final String COLUMN_PRODUCT_ACQUIRER = "product_acquirer";
    public static final String COLUMN_PRODUCT_ID = "product_id";
    public static final String COLUMN_PRODUCT_WORKING_KEY = "product_working_key";
    public static final String COLUMN_PRODUCT_WORKING_KEY_PAN = "product_working_key_pan";
    public static final String COLUMN_PRODUCT_ENCRYPT_MODE = "product_encrypt_mode";
    public static final String COLUMN_PRODUCT_ENCRYPT_MODE_PAN = "product_encrypt_mode_pan";
    public static final String COLUMN_PRODUCT_INDEX_OF_CYPHER = "product_index_cipher";
    public static final String COLUMN_PRODUCT_TERMINAL_FLOOR_LIMIT = "product_terminal_floor_limit";
    public static final String COLUMN_PRODUCT_TERMINAL_PERCENTAGE = "product_percentage";
    public static final String COLUMN_PRODUCT_THRESHOLD_VALUE = "product_threshold_value";
    public static final String COLUMN_PRODUCT_TERMINAL_RISK_MANAGEMENT = "product_terminal_risk_management";
    public static final String COLUMN_PRODUCT_MAXIMUM_PERCENT = "product_maximum_percent";
    public static final String COLUMN_PRODUCT_AID = "product_aid";
    public static final String COLUMN_PRODUCT_CVC2_STRIPE = "product_cvc2_stripe_debit";
    public static final String COLUMN_PRODUCT_FALLBACK_STRIPE = "product_fallback_stripe";
    public static final String COLUMN_PRODUCT_FALLBACK_TYPED = "product_fallback_typed";
    public static final String COLUMN_PRODUCT_LAST_DIGITS_STRIPE = "product_last_digits_stripe_debit";
    public static final String COLUMN_PRODUCT_NEED_ENCRYPT_PAN = "product_need_encrypt_pan";
    public static final String COLUMN_PRODUCT_PIN_STRIPE = "product_pin_stripe_debit";
    public static final String COLUMN_PRODUCT_ALLOW_CHIP = "product_allow_chip";
    public static final String COLUMN_PRODUCT_ALLOW_TYPED = "product_allow_typed";
    public static final String COLUMN_PRODUCT_ALLOW_STRIPE = "product_allow_stripe";
    public static final String COLUMN_PRODUCT_TAGS_EMV_GOC = "product_tags_emv_goc";
    public static final String COLUMN_PRODUCT_TAGS_EMV_FNC = "product_tags_emv_fnc";
    public static final String COLUMN_PRODUCT_MIN_INSTALMENTS = "product_min_instalments";
    public static final String COLUMN_PRODUCT_MAX_INSTALMENTS = "product_max_instalments";
    public static final String COLUMN_PRODUCT_MIN_AMOUNT = "product_min_amount";
    public static final String COLUMN_PRODUCT_MAX_AMOUNT = "product_max_amount";
    /**
     * The autoincrement primary key of the product table; the BIN, service and plan tables
     * reference this column, not COLUMN_PRODUCT_ID.
     */
    public static final String COLUMN_PRODUCT_ID_AUTO_INCREMENT = "product_id_increment";
    public static final String COLUMN_PRODUCT_MIN_INSTALMENTS_AMOUNT = "product_min_instalments_amount";
    public static final String COLUMN_PRODUCT_MAX_INSTALMENTS_AMOUNT = "product_max_instalments_amount";
    public static final String COLUMN_PRODUCT_ALLOW_NULL_CVC2 = "product_null_cvc2";
    public static final String COLUMN_PRODUCT_CARD_BRAND = "product_card_brand";
    public static final String COLUMN_PRODUCT_PAGSEGURO = "product_product_pagseguro";


    public static final String COLUMN_BIN_START = "column_bin_start" ;
    public static final String COLUMN_BIN_END = "column_bin_end" ;
    public static final String COLUMN_BIN_PRODUCT_ID = "column_bin_product_id" ;
    private static final String COLUMN_BIN_ID = "column_bin_id" ;

    /**
     * Acquirer names are UNIQUE, so a second row with a name already stored breaks that
     * constraint.
     */
    private static final String CREATE_TABLE_ACQUIRER = String.format(("CREATE TABLE IF NOT EXISTS %s ( %s integer not null primary key autoincrement, %s text not null UNIQUE)"),
            TABLE_ACQUIRER,
            ACQUIRER_ID,
            ACQUIRER_NAME);

    /**
     * The acquirer id is a plain text not null column here and in the AID table, with no
     * REFERENCES clause.
     */
    private static final String CREATE_TABLE_CAPK = String.format(
         ("CREATE TABLE IF NOT EXISTS %s ( %s integer not null primary key autoincrement, %s text not null,%s text not null,%s text not null)"),
            TABLE_CAPK,
            COLUMN_CAPK_ID,
            COLUMN_CAPK_TABLE,
            COLUMN_CAPK_VERSION,
            ACQUIRER_ID);

    private static final String CREATE_TABLE_AID = String.format(
         ("CREATE TABLE IF NOT EXISTS %s ( %s integer not null primary key autoincrement, %s text not null,%s text not null,%s text not null)"),
            TABLE_AID,
            COLUMN_AID_ID,
            COLUMN_AID_TABLE,
            COLUMN_AID_VERSION,
            ACQUIRER_ID);

    /**
     * Used only by onUpgrade; the product table made by onCreate already has this column as
     * nullable text.
     */
    private static final String DATABASE_ALTER_PRODUCT_PAGSEGURO = "ALTER TABLE " + TABLE_PRODUCT
            + " ADD COLUMN " + COLUMN_PRODUCT_PAGSEGURO
            + " text;";

    /**
     * Public and shared with the framework as the schema version; raising it makes the next open
     * call onUpgrade with the stored version.
     */
    public static  final int DATABASE_VERSION = 79;

    private static DataBaseHelperXml sInstance;

    private final Context context;


    public DataBaseHelperXml(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // getWritableDatabase runs first, so an upgrade happens before this explicit onCreate,
        // which then recreates any table dropped by dropTables.
        this.onCreate(getWritableDatabase());
    }

    @Override
    public void onCreate(SQLiteDatabase database) {

        // Each BIN range row holds its start and end as text and must point to a product row by
        // its autoincrement key.
        final String CREATE_TABLE_BIN = String.format(
                ("CREATE TABLE IF NOT EXISTS %s ( %s integer not null primary key autoincrement, %s text not null, %s text not null, %s integer not null references %s (%s))"),
                TABLE_BIN,
                COLUMN_BIN_ID,
                COLUMN_BIN_START,
                COLUMN_BIN_END,
                COLUMN_BIN_PRODUCT_ID,
                TABLE_PRODUCT,
                COLUMN_PRODUCT_ID_AUTO_INCREMENT);


        // Each service row holds a name and must point to a product row by its autoincrement key.
        final String CREATE_TABLE_SERVICES = String.format(
                ("CREATE TABLE IF NOT EXISTS %s ( %s integer not null primary key autoincrement, %s text not null, %s integer not null references %s (%s))"),
                TABLE_SERVICES,
                COLUMN_SERVICES_ID,
                COLUMN_SERVICES_NAME,
                COLUMN_SERVICES_PRODUCT_ID,
                TABLE_PRODUCT,
                COLUMN_PRODUCT_ID_AUTO_INCREMENT);


        // Ten format arguments fill ten placeholders: MDR and the anticipation percent are text,
        // while rate, min, max and the product reference are integers.
        final String CREATE_TABLE_PLAN = String.format(
                ("CREATE TABLE IF NOT EXISTS %s (%s integer not null primary key autoincrement, %s text not null, %s text not null, %s integer not null, %s integer not null, %s integer not null, %s integer not null references %s (%s))"),
                TABLE_PLAN,
                COLUMN_PLAN_ID,
                COLUMN_PLAN_MDR,
                COLUMN_PLAN_ANTECIPT_PERCENT,
                COLUMN_PLAN_RATE,
                COLUMN_PLAN_MIN,
                COLUMN_PLAN_MAX,
                COLUMN_PLAN_PRODUCT_ID,
                TABLE_PRODUCT,
                COLUMN_PRODUCT_ID_AUTO_INCREMENT);

        // Column types are fixed by placeholder position, so the argument order decides each
        // column's type. For example, the 15th to 23rd columns (CVC2 through allow-stripe) are
        // integer, the four amount columns are double and allow-typed is int not null. The last
        // two, card brand and the pagseguro flag, are the only nullable columns. Adding or moving
        // an argument without changing the format string shifts every later type, and the counts
        // must stay equal: 37 placeholders and 37 arguments.
        final String CREATE_TABLE_PRODUCT =

                String.format(
                        ("CREATE TABLE IF NOT EXISTS %s ( %s integer not null primary key autoincrement, %s text not null, %s text not null, %s text not null, %s text not null," +
                                " %s text not null, %s text not null, %s text not null, %s text not null, %s text not null, %s text not null, %s text not null, %s text not null," +
                                " %s text not null, %s integer not null, %s integer not null, %s integer not null, %s integer not null, %s integer not null, %s integer not null, %s integer not null, %s integer not null, %s integer not null,"
                                + "%s text not null, %s text not null, %s text not null, %s text not null, %s integer not null,%s integer not null,%s double not null,%s double not null,%s double not null,%s double not null,%s int not null,%s text, %s text) "),
                        TABLE_PRODUCT,
                        COLUMN_PRODUCT_ID_AUTO_INCREMENT,
                        COLUMN_PRODUCT_ID,
                        COLUMN_PRODUCT_LABEL_NAME,
                        COLUMN_PRODUCT_ACQUIRER,
                        COLUMN_PRODUCT_TYPE,
                        COLUMN_PRODUCT_WORKING_KEY,
                        COLUMN_PRODUCT_ENCRYPT_MODE,
                        COLUMN_PRODUCT_INDEX_OF_CYPHER,
                        COLUMN_PRODUCT_TERMINAL_FLOOR_LIMIT,
                        COLUMN_PRODUCT_TERMINAL_PERCENTAGE,
                        COLUMN_PRODUCT_THRESHOLD_VALUE,
                        COLUMN_PRODUCT_TERMINAL_RISK_MANAGEMENT,
                        COLUMN_PRODUCT_MAXIMUM_PERCENT,
                        COLUMN_PRODUCT_AID,
                        COLUMN_PRODUCT_CVC2_STRIPE,
                        COLUMN_PRODUCT_FALLBACK_STRIPE,
                        COLUMN_PRODUCT_FALLBACK_TYPED,
                        COLUMN_PRODUCT_LAST_DIGITS_STRIPE,
                        COLUMN_PRODUCT_NEED_ENCRYPT_PAN,
                        COLUMN_PRODUCT_PIN_STRIPE,
                        COLUMN_PRODUCT_ALLOW_CHIP,
                        COLUMN_PRODUCT_ALLOW_NULL_CVC2,
                        COLUMN_PRODUCT_ALLOW_STRIPE,
                        COLUMN_PRODUCT_WORKING_KEY_PAN,
                        COLUMN_PRODUCT_ENCRYPT_MODE_PAN,
                        COLUMN_PRODUCT_TAGS_EMV_GOC,
                        COLUMN_PRODUCT_TAGS_EMV_FNC,
                        COLUMN_PRODUCT_MIN_INSTALMENTS,
                        COLUMN_PRODUCT_MAX_INSTALMENTS,
                        COLUMN_PRODUCT_MIN_AMOUNT,
                        COLUMN_PRODUCT_MAX_AMOUNT,
                        COLUMN_PRODUCT_MIN_INSTALMENTS_AMOUNT,
                        COLUMN_PRODUCT_MAX_INSTALMENTS_AMOUNT,
                        COLUMN_PRODUCT_ALLOW_TYPED,
                        COLUMN_PRODUCT_CARD_BRAND,
                        COLUMN_PRODUCT_PAGSEGURO);


        // BIN is created before the product table it references; SQLite accepts a REFERENCES
        // clause naming a table that does not exist yet.
        database.execSQL(CREATE_TABLE_BIN);
        database.execSQL(CREATE_TABLE_ACQUIRER);
        database.execSQL(CREATE_TABLE_AID);
        database.execSQL(CREATE_TABLE_CAPK);
        database.execSQL(CREATE_TABLE_PLAN);
        database.execSQL(CREATE_TABLE_PRODUCT);
        database.execSQL(CREATE_TABLE_SERVICES);

    }




    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.e("SQL", "oldVersion " + oldVersion + " newVersion " + newVersion );
        // Only databases stored below version 74 get the pagseguro column; from 74 to 78 an
        // upgrade only raises the stored version.
        if (oldVersion < 74) {
            db.execSQL(DATABASE_ALTER_PRODUCT_PAGSEGURO);
        }

    }


    /**
     * Drops every table. The database is closed afterwards, so
     * the next getWritableDatabase reopens it. The dropped tables return only when onCreate runs
     * again, as the constructor does.
     */
    public void dropTables() {
        SQLiteDatabase database;
        database = this.getWritableDatabase();
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_ACQUIRER);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_AID);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_CAPK);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCT);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_BIN);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_SERVICES);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAN);
        database.close();

    }
}
