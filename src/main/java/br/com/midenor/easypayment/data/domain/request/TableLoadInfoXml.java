/*
 * Single-table counterpart of TableLoadInfo: one table name with its version, TypeOfTable,
 * acquirer and an update flag. All of these are plain get/set properties.
 */
package br.com.midenor.easypayment.data.domain.request;

public class TableLoadInfoXml {

    private String table;
    private String version;
    private TableLoadInfo.TypeOfTable typeOfTable;
    private String acquirer;
    /**
     * A primitive, so it is false until setUpdate(true).
     */
    private boolean update;

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAcquirer() {
        return acquirer;
    }

    public void setAcquirer(String acquirer) {
        this.acquirer = acquirer;
    }

    public TableLoadInfo.TypeOfTable getTypeOfTable() {
        return typeOfTable;
    }

    public void setTypeOfTable(TableLoadInfo.TypeOfTable typeOfTable) {
        this.typeOfTable = typeOfTable;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    /**
     * Same effect as setTable: it overwrites the single stored name rather than collecting
     * several.
     */
    public void addTable(String table) {
        this.table= table;
    }

    /**
     * Prints only the table name. version, type, acquirer and update are left out.
     */
    @Override
    public String toString() {
        return "TableLoadInfoXml{" +
                "table='" + table + '\'' +
                '}';
    }
}
