/*
 * Stores AID and CAPK tables per acquirer in SQLite through DataBaseHelperXml, using table_aid,
 * table_capk and a table_acquirer of acquirer names. open must run before any query, because
 * database is only set there. insertTables adds every given table. insertDifferentTables replaces
 * only the tables flagged for update, first clearing the old rows of each affected acquirer.
 * getAidTables and getCapkTables turn each row back into a single-table TableLoadInfoXml carrying
 * its acquirer, version and type.
 */
package br.com.midenor.easypayment.data.DAO.table;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import br.com.midenor.easypayment.data.DAO.helper.DataBaseHelperXml;
import br.com.midenor.easypayment.data.domain.request.TableLoadInfo;
import br.com.midenor.easypayment.data.domain.request.TableLoadInfoXml;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TableSourceXml {
    private Context context;
    // Database fields
    private SQLiteDatabase database;
    private DataBaseHelperXml dbHelper;
    /**
     * These positions match the cursorToTable calls: 1 is the table, 2 the version and 3 the
     * acquirer. allColumnsAID follows the same layout.
     */
    private String[] allColumnsCAPK = {"capk_id",
            "capk_table",
            "version_capk",
            "acquirer_id"
    };


    private String[] allColumnsAID = {"aid_id",
            "aid_table",
            "version_aid",
            "acquirer_id"
    };

    private String[] allCollunsAcquirer = {"acquirer_id",
            "name",

    };

    public TableSourceXml(Context context) {
        this.context = context;
        dbHelper = new DataBaseHelperXml(context);
    }


    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }


    /**
     * Adds each table without removing existing rows. The acquirer is inserted first so the
     * subquery in insertAID or insertCAPK can find its name.
     */
    public void insertTables(List<TableLoadInfoXml> tables) {
        Log.e("hhfhf", tables.toString());
        int cont = 0;
        for (TableLoadInfoXml table : tables) {
            cont++;
            Log.e("dgd", "inserida " + cont);
            // Any type other than AID is stored as CAPK.
            if (table.getTypeOfTable().equals(TableLoadInfo.TypeOfTable.AID)) {
                insertAcquirer(table.getAcquirer());
                insertAID(table.getTable(), table.getVersion(), table.getAcquirer());

            } else {
                insertAcquirer(table.getAcquirer());
                insertCAPK(table.getTable(), table.getVersion(), table.getAcquirer());
            }
        }
    }

    /**
     * Deletes every CAPK row stored for the acquirer.
     */
    private void verifyCAPK(String acquirer) {
        database.execSQL("DELETE from table_capk WHERE acquirer_id = ?", new Object[]{acquirer});
    }

    private void verifyAID(String acquirer) {
        database.execSQL("DELETE from table_aid WHERE acquirer_id = ?", new Object[]{acquirer});
    }

    private void insertCAPK(String value, String version, String acquirer) {
        // acquirer_id comes from a subquery on table_acquirer. If no row has that name, SQLite
        // yields NULL for the column.
        database.execSQL("INSERT INTO table_capk (capk_table,version_capk,acquirer_id) VALUES (?,?,  (SELECT name from table_acquirer WHERE name = ?))",
                new Object[]{value, version, acquirer});
    }

    private void insertAID(String value, String version, String acquirer) {
        database.execSQL("INSERT INTO table_aid (aid_table,version_aid,acquirer_id) VALUES (?,?,  (SELECT name from table_acquirer WHERE name = ?))",
                new Object[]{value, version, acquirer});
    }

    /**
     * Any exception from the insert is logged and swallowed, so the table rows that follow are
     * still written for that acquirer.
     */
    private void insertAcquirer(String name) {
        try {
            database.execSQL("INSERT INTO table_acquirer (name) VALUES (?)", new Object[]{name});
        } catch (Exception ex) {
            Log.e("LOL", "Wrong acqurer");
        }
    }

    public List<TableLoadInfoXml> getAidTables() {
        List<TableLoadInfoXml> list = new ArrayList<TableLoadInfoXml>();
        Cursor cursor = database.query("table_aid", allColumnsAID, null, null, null, null, null);
        // An empty table skips the loop and returns an empty list.
        cursor.moveToFirst();
        int cont = 0;
        while (!cursor.isAfterLast()) {
            cont++;
            TableLoadInfoXml table = new TableLoadInfoXml();
            // Each row becomes its own TableLoadInfoXml holding one table, so the list has one
            // entry per row.
            table.setAcquirer(cursorToTable(cursor, 3));
            table.setVersion(cursorToTable(cursor, 2));
            table.setTypeOfTable(TableLoadInfo.TypeOfTable.AID);
            table.addTable(cursorToTable(cursor, 1));
            list.add(table);
            Log.e("TAG", "tabela aid " + cont + " " + table.getTable());
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    public List<TableLoadInfoXml> getCapkTables() {
        List<TableLoadInfoXml> list = new ArrayList<TableLoadInfoXml>();
        Cursor cursor = database.query("table_capk", allColumnsCAPK, null, null, null, null, null);
        cursor.moveToFirst();
        int cont = 0;
        while (!cursor.isAfterLast()) {
            cont++;
            TableLoadInfoXml table = new TableLoadInfoXml();
            table.setAcquirer(cursorToTable(cursor, 3));
            table.setVersion(cursorToTable(cursor, 2));
            table.setTypeOfTable(TableLoadInfo.TypeOfTable.CAPK);
            table.addTable(cursorToTable(cursor, 1));
            Log.e("TAG", "tabela capk " + cont + " " + table.getTable());
            list.add(table);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }


    private String cursorToTable(Cursor cursor, int indice) {
        return cursor.getString(indice);
    }


    public void deleteTables() {
        deleteTableCapk();
        deleteTableAid();
    }

    private void deleteTableAid() {
        database.execSQL("DELETE FROM table_aid");
    }

    private void deleteTableCapk() {
        database.execSQL("DELETE FROM table_capk");
    }


    public void insertDifferentTables(List<TableLoadInfoXml> tables) {
        // Sets hold each acquirer only once, so its old rows are deleted only once even when it
        // has several updated tables. For example, two updated CAPK entries for acquirer A give
        // one delete of A's CAPK rows, then two inserts.
        Set<String> acquirersCAPK = new HashSet<String>();
        Set<String> acquirersAID = new HashSet<String>();
        for (TableLoadInfoXml tl : tables) {
            // Entries without isUpdate are skipped here and below, so their stored rows are left
            // untouched.
            if (tl.isUpdate()) {
                if (tl.getTypeOfTable().equals(TableLoadInfo.TypeOfTable.CAPK)) {
                    acquirersCAPK.add(tl.getAcquirer());
                } else {
                    acquirersAID.add(tl.getAcquirer());
                }
            }
        }
        for (String acq : acquirersCAPK) {
            insertAcquirer(acq);
            verifyCAPK(acq);

        }
        for (String acq : acquirersAID) {
            insertAcquirer(acq);
            verifyAID(acq);

        }
        // Inserts run only after every delete has finished. If they were interleaved, a later
        // delete for the same acquirer would remove rows just added.
        for (TableLoadInfoXml tl : tables) {
            if (tl.isUpdate()) {
                if (tl.getTypeOfTable().equals(TableLoadInfo.TypeOfTable.CAPK)) {
                    Log.e("tag", "capk update");
                    insertCAPK(tl.getTable(), tl.getVersion(), tl.getAcquirer());
                } else {
                    Log.e("tag", "aid update");
                    insertAID(tl.getTable(), tl.getVersion(), tl.getAcquirer());
                }
            }
        }

    }

    /**
     * Does the same as deleteTables: both table kinds are emptied and table_acquirer is kept.
     */
    public void deleteAllTables() {
        database.execSQL("DELETE FROM table_capk");
        database.execSQL("DELETE FROM table_aid");


    }
}
