/*
 * Carries a table-load description: a list of table names plus a version, a TypeOfTable and an
 * acquirer name. The list is either replaced wholesale by the two addTables overloads or grown by
 * addTable and emptied by clearTables. Readers get a read-only view of the list.
 */
package br.com.midenor.easypayment.data.domain.request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TableLoadInfo {

    /**
     * Starts empty and modifiable. Whether it stays modifiable depends on which addTables overload
     * last replaced it.
     */
    private List<String> tables = new ArrayList<>();
    private String version;
    private TypeOfTable typeOfTable;
    private String acquire;

    public void setAcquire(String acquire) {
        this.acquire = acquire;
    }

    public String getAcquire() {
        return acquire;
    }

    public void setTypeOfTable(TypeOfTable typeOfTable) {
        this.typeOfTable = typeOfTable;
    }

    public TypeOfTable getTypeOfTable() {
        return typeOfTable;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Replaces the current list instead of adding to it. It copies into a new ArrayList because
     * Arrays.asList is fixed-size, which keeps addTable and clearTables working.
     */
    public void addTables(String[] tables) {
        this.tables = new ArrayList<>(Arrays.asList(tables));
    }

    /**
     * Keeps the caller's list itself, so addTable and clearTables later change that same list and
     * need it to support add and remove.
     */
    public void addTables(List<String> tables) {
        this.tables = tables;
    }

    /**
     * A read-only view, not a snapshot: later addTable or clearTables calls show through it.
     */
    public List<String> getTables() {
        return Collections.unmodifiableList(tables);
    }

    /**
     * Removes each element through the iterator, which leaves the same stored list empty. A list
     * without remove support throws UnsupportedOperationException here.
     */
    public void clearTables() {
        for (Iterator<String> iter = tables.iterator(); iter.hasNext(); ) {
            iter.next();
            iter.remove();
        }
    }

    public void addTable(String table) {
        tables.add(table);
    }

    @Override
    public String toString() {
        return "TableLoadInfo{" +
                "tables=" + tables +
                ", version='" + version + '\'' +
                ", typeOfTable=" + typeOfTable +
                ", acquire='" + acquire + '\'' +
                '}';
    }

    public enum TypeOfTable {
        CAPK,
        AID,
        ALL;
    }
}
