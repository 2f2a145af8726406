/*
 * Transaction kinds, each holding a terminal code, a gateway code and an application name.
 */
package br.com.midenor.easypayment.enummeration;

/**
    #ENUMERATION
   Responsavel por definir a flag ao qual deve ss ubstituida na message da tkpp
*/
public enum TypeOfTransactionEnum {

    DEBIT ("02", "1", "debit"),

    CREDIT("01", "2", "credit"),

    NONE  ("99", "1", "none"),

    PRIVATE_LABEL  ("00", "1", "private");

    private final String terminalValue;
    private final String gateWayValue;
    private final String aplication;
    /**
     * DEBIT, NONE and PRIVATE_LABEL all carry gateway value "1", so only CREDIT ("2") can be told
     * apart by gateway value alone; use the terminal code to distinguish the rest.
     */
    TypeOfTransactionEnum(String terminalValue, String gateWayValue, String aplication ){
        this.terminalValue  = terminalValue;
        this.gateWayValue = gateWayValue;
        this.aplication = aplication;
    }

    public String getApplication() {
        return aplication;
    }
    public String getGateWayValue() {
        return gateWayValue;
    }
    public String getTerminalValue() {
        return terminalValue;
    }
    /**
     * Yields the terminal code, for example "02" for DEBIT, so concatenating a constant inserts
     * that code instead of its name.
     */
    @Override
    public String toString() {
        return terminalValue;
    }

    public static void convertProductType(String typeProduct) {
    }


}
