/*
 * Gateway kinds to choose from; TKPP_GATEWAY carries @Deprecated, leaving the other two as the
 * undeprecated choices.
 */
package br.com.midenor.easypayment.enummeration;

public enum WichGateWayEnum {
    @Deprecated
    TKPP_GATEWAY,
    PROPERTY_GATEWAY,
    TKPP_XML_GATEWAY
}
