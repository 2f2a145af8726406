/*
 * Keeps transaction records in the SQLite table transactionDataDefault through a DataBaseHelperCSV
 * and converts rows to and from TransactionResponse objects. open() must run before any other
 * method, because it sets the database field that every query, insert, update and delete uses, and
 * close() releases the helper. Reads run a full-table query and pass each row through
 * cursorToTransaction. saveNewTransaction writes one record as ContentValues and then reads a row
 * back through the same mapper.
 */
package br.com.midenor.easypayment.data.DAO.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.com.midenor.easypayment.data.DAO.helper.DataBaseHelperCSV;
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse;

import java.util.ArrayList;
import java.util.List;

public class TransactionSource {

    /**
     * Stays null until open() assigns it, so a call to any data method before open() throws a
     * NullPointerException.
     */
    private SQLiteDatabase database;
    private DataBaseHelperCSV dbHelper;
    /**
     * This is the projection for every query. cursorToTransaction looks each column up by name, so
     * order here does not matter, but every column it reads must be listed here, or getColumnIndex
     * returns -1 for it.
     */
    private String[] allColumns = { "column_transaction_id",
            "column_amount", "column_instalment", "column_date",
            "company_name", "column_type_of_transaction", "column_status",
            "column_card_brand", "column_card_type", "column_pan_masked",
            "column_need_encrypt_pan", "column_working_key",
            "column_mode_of_encrypt", "column_index_of_cipher",
            "column_transaction_acquirer", "column_transaction_auth_code", "column_transaction_ec",
            "column_transaction_aid", "column_transaction_cryptogram",
            "column_transaction_application_name",
            "column_transaction_mode_of_encrypt_pan",
            "column_transaction_external_id" };

    Context context;

    public TransactionSource(Context context) {
        this.context = context;
        dbHelper = new DataBaseHelperCSV(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        // After this the database field still refers to the helper's connection, so open() must be
        // called again before the next data call.
        dbHelper.close();
    }

    /**
     * Sets column_status to 1 on every row whose transaction id equals id, which is bound as a
     * parameter. The table and column names are fixed literals formatted into the statement. An id
     * with no matching row updates nothing, and a later read hands the 1 to setStatusInt.
     */
    public void cancelTransaction(String id){
        String sql = String.format("UPDATE %s set %s = 1 where %s = ?",
                "transactionDataDefault",
                "column_status",
                "column_transaction_id");
        database.execSQL(sql, new Object[]{ id });
    }

    public void deleteTransaction(TransactionResponse data) {
        String id = data.getTransactionId();
        System.out.println("Comment deleted with id: " + id);
        // a null id matches no row
        if (id != null) {
            // The id is bound as an argument, and every row carrying that id is removed, so
            // duplicate ids all go in one call.
            database.delete("transactionDataDefault", "column_transaction_id"
                    + " = ?", new String[]{ id });
        }
    }

    /**
     * Returns every row in whatever order the query yields, since no ORDER BY is given.
     */
    public List<TransactionResponse> getAllTransactions() {
        List<TransactionResponse> lista = new ArrayList<TransactionResponse>();

        Cursor cursor = database.query("transactionDataDefault",
                allColumns, null, null, null, null, null);

        // On an empty table moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            TransactionResponse data = cursorToTransaction(cursor);
            lista.add(data);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return lista;
    }

    /**
     * Loads the whole table the same way as getAllTransactions, then filters in memory rather than
     * in SQL.
     */
    public List<TransactionResponse> getTransactionsByDate(String dateToFind) {
        List<TransactionResponse> mTransactionsAllList = new ArrayList<TransactionResponse>();
        List<TransactionResponse> mTransactionsToDate = new ArrayList<TransactionResponse>();

        Cursor cursor = database.query("transactionDataDefault",
                allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            TransactionResponse data = cursorToTransaction(cursor);
            mTransactionsAllList.add(data);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();

        // This is a substring test on the stored date text, not an exact comparison. A dateToFind
        // of "12" matches any date string that holds "12" in any position, and an empty dateToFind
        // keeps every row, because contains("") is true.
        for(TransactionResponse transaction : mTransactionsAllList){
            if(transaction.getDate().contains(dateToFind)){
                mTransactionsToDate.add(transaction);
            }
        }
        return mTransactionsToDate;
    }

    /**
     * Maps the row the cursor currently points at without moving it, so the caller positions and
     * advances the cursor. Instalment, status and need-encrypt-pan are read with getInt and every
     * other column with getString.
     */
    private TransactionResponse cursorToTransaction(Cursor cursor) {
        TransactionResponse data = new TransactionResponse();
            data.setTransactionId(cursor.getString(cursor.getColumnIndex("column_transaction_id")));
            data.setAmmount(cursor.getString(cursor.getColumnIndex("column_amount")));
            data.setInstalments(cursor.getInt(cursor.getColumnIndex("column_instalment")));
            data.setDate(cursor.getString(cursor.getColumnIndex("column_date")));
            data.setCompanyTradingName(cursor.getString(cursor.getColumnIndex("company_name")));
            data.setTypeOfTransaction(cursor.getString(cursor.getColumnIndex("column_type_of_transaction")));
            data.setStatusInt(cursor.getInt(cursor.getColumnIndex("column_status")));
            data.setCardBrand(cursor.getString(cursor.getColumnIndex("column_card_brand")));
            data.setCardType(cursor.getString(cursor.getColumnIndex("column_card_type")));
            data.setPanMasked(cursor.getString(cursor.getColumnIndex("column_pan_masked")));
            data.setNeedEncryptPan(cursor.getInt(cursor.getColumnIndex("column_need_encrypt_pan")));
            data.setModeOfEncrypt(cursor.getString(cursor.getColumnIndex("column_mode_of_encrypt")));
            data.setWorkingKey(cursor.getString(cursor.getColumnIndex("column_working_key")));
            data.setIndexOfCipher(cursor.getString(cursor.getColumnIndex("column_index_of_cipher")));
            data.setAcquirer(cursor.getString(cursor.getColumnIndex("column_transaction_acquirer")));
            data.setAuthCode(cursor.getString(cursor.getColumnIndex("column_transaction_auth_code")));
            data.setEc(cursor.getString(cursor.getColumnIndex("column_transaction_ec")));
            data.setAid(cursor.getString(cursor.getColumnIndex("column_transaction_aid")));
            data.setCryptogram(cursor.getString(cursor.getColumnIndex("column_transaction_cryptogram")));
            data.setApplicationName(cursor.getString(cursor.getColumnIndex("column_transaction_application_name")));
            data.setModeOfEncryptPan(cursor.getString(cursor.getColumnIndex("column_transaction_mode_of_encrypt_pan")));
            data.setExternalId(cursor.getString(cursor.getColumnIndex("column_transaction_external_id")));
            return data;
    }

    /**
     * Returns null when the stored row is not found and on any exception, including a null status
     * from getStatus(), so callers must handle a null result.
     */
    public TransactionResponse saveNewTransaction(TransactionResponse data) {
        try {
            ContentValues values = new ContentValues();
            values.put("column_transaction_id", data.getTransactionId());
            values.put("column_amount", data.getAmmount());
            values.put("column_instalment", data.getInstalments());
            values.put("column_date", data.getDate());
            values.put("company_name", data.getCompanyTradingName());
            values.put("column_type_of_transaction", data.getTypeOfTransaction());
            // Stores the status as its int form, which is the same value cursorToTransaction
            // passes back through setStatusInt.
            values.put("column_status", data.getStatus().getInt());
            values.put("column_card_brand", data.getCardBrand());
            values.put("column_card_type", data.getCardType());
            values.put("column_pan_masked", data.getPanMasked());
            // Stored as an int so that cursorToTransaction can read it back with getInt into
            // setNeedEncryptPan.
            values.put("column_need_encrypt_pan", data.isNeedEncryptPanInt());
            values.put("column_working_key",data.getWorkingKey());
            values.put("column_index_of_cipher", data.getIndexOfCipher());
            values.put("column_mode_of_encrypt", data.getModeOfEncrypt());
            values.put("column_transaction_acquirer", data.getAcquirer());
            values.put("column_transaction_auth_code", data.getAuthCode());
            values.put("column_transaction_ec", data.getEc());
            values.put("column_transaction_aid", data.getAid());
            values.put("column_transaction_cryptogram", data.getCryptogram());
            values.put("column_transaction_application_name", data.getApplicationName());
            values.put("column_transaction_mode_of_encrypt_pan", data.getModeOfEncryptPan());
            values.put("column_transaction_external_id",data.getExternalId());

            // SQLiteDatabase.insert reports failure by returning -1 instead of throwing.
            long insertId = database.insert("transactionDataDefault", null,
                    values);
            // The lookup compares column_transaction_id with insertId, written straight into the
            // selection text. If no row matches, moveToFirst returns false and null is returned
            // after the cursor is closed.
            Cursor cursor = database.query("transactionDataDefault",
                    allColumns, "column_transaction_id" + " = " + insertId, null,
                    null, null, null);
            TransactionResponse newRecord = cursor.moveToFirst() ? cursorToTransaction(cursor) : null;
            cursor.close();
            return newRecord;
        }
        catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public void deleteAllTables(){
        // Removes every row but keeps the table, so later inserts need no schema work.
        database.execSQL("DELETE FROM "+ "transactionDataDefault");
    }
}
