/*
 * Stores CAPK and AID table entries as rows of a single SQLite table, tables, opened through
 * DataBaseHelperCSV. open must run before any method that uses database, because that field stays
 * null until then. insertTables writes a batch of one type tagged with its version, then removes
 * rows of that type with any other version. getAllTables returns every stored value regardless of
 * type.
 */
package br.com.midenor.easypayment.data.DAO.table;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import br.com.midenor.easypayment.data.DAO.helper.DataBaseHelperCSV;
import br.com.midenor.easypayment.data.domain.request.TableLoadInfo;

public class TableSource {

    Context context;
    // Database fields
    private SQLiteDatabase database;
    private DataBaseHelperCSV dbHelper;
    /**
     * The order matters: cursorToTable reads index 3, which is table_value.
     */
    private String[] allColumns = {"table_id",
            "table_version",
            "table_type",
            "table_value"};

    public TableSource(Context context) {
        this.context = context;
        dbHelper = new DataBaseHelperCSV(context);
    }

    public void insertTables(TableLoadInfo tableLoadInfo) {
        if (tableLoadInfo.getTypeOfTable().equals(TableLoadInfo.TypeOfTable.CAPK)) {
            for (String capk : tableLoadInfo.getTables()) {
                database.execSQL("INSERT INTO tables( table_version,table_type,table_value) VALUES (?,?,?) ",
                        new Object[]{tableLoadInfo.getVersion(), "capk", capk});
            }

            // Deleting after inserting keeps only the new version. For example, if version "2"
            // rows are stored and a version "3" batch arrives, the "3" rows are added and then
            // every "2" row of that type is removed. Rows of the other type stay.
            database.execSQL("DELETE FROM tables WHERE table_version != ? AND table_type = ?",
                    new Object[]{tableLoadInfo.getVersion(), "capk"});

        } else {
            // Any type other than CAPK is stored as "aid".
            for (String aid : tableLoadInfo.getTables()) {
                database.execSQL("INSERT INTO tables( table_version,table_type,table_value) VALUES (?,?,?)",
                        new Object[]{tableLoadInfo.getVersion(), "aid", aid});
            }
            database.execSQL("DELETE FROM tables WHERE table_version != ? AND table_type = ?",
                    new Object[]{tableLoadInfo.getVersion(), "aid"});
        }
    }

    public String cursorToTable(Cursor cursor) {
        return cursor.getString(3);

    }


    public TableLoadInfo getAllTables() {
        TableLoadInfo tableLoadInfo = new TableLoadInfo();
        Cursor cursor = database.query("tables", allColumns, null, null, null, null, null);
        // On an empty table moveToFirst fails and isAfterLast is true, so the loop is skipped. The
        // result then holds no tables but still has type ALL.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            tableLoadInfo.addTable(cursorToTable(cursor));
            cursor.moveToNext();
        }
        tableLoadInfo.setTypeOfTable(TableLoadInfo.TypeOfTable.ALL);
        cursor.close();
        return tableLoadInfo;
    }


    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public void deleteAllTables() {
        database.execSQL("DELETE FROM tables");

    }

}
