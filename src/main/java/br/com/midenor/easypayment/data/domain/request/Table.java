package br.com.midenor.easypayment.data.domain.request;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * One EMV table record (hex) of an AIDS or CAPKS list, loaded into the pinpad as it is.
 */
@Root(name = "table", strict = false)
public class Table {

    @Text(required = false)
    private String text;

    public String getText() {
        return text;
    }
}
