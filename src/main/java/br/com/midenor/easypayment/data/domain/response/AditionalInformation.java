/*
 * Maps an optional XML element with three text children. Unknown children are ignored, and any
 * absent child leaves its field null.
 */
package br.com.midenor.easypayment.data.domain.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class AditionalInformation {
    @Element(name = "EC", required = false)
    public String ec;
    @Element(name = "authCode", required = false)
    public String authCode;
    /**
     * Deserialization matches the element name acquirerAlias, not the field name.
     */
    @Element(name = "acquirerAlias", required = false)
    public String acquirer;

    @Override
    public String toString() {
        return "AditionalInformation{" +
                "ec='" + ec + '\'' +
                ", authCode='" + authCode + '\'' +
                ", acquirer='" + acquirer + '\'' +
                '}';
    }
}
