/*
 * Lists acquirers, each with a display name and a two-character identifier. GLOBAL and GENERAL
 * share the identifier "00", so the identifier alone cannot tell them apart.
 */
package br.com.midenor.easypayment.enummeration;

public enum AcquireEnum {
    STONE("Stone", "08"),
    GLOBAL("Global", "00"),
    GENERAL("General", "00"),
    BANRISUL("Banrisul", "11");

    private final String value;
    private final String identifier;

    public String getValue() {
        return value;
    }
    public String getIdentifier(){
        return identifier;
    }

    AcquireEnum(String value, String identifier){
        this.value = value;
        this.identifier = identifier;

    }
}
