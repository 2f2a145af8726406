/*
 * Request body serialized by Simple XML under a root element named "request", adding an optional
 * encryption element and an application version that defaults to "1.0.0".
 */
package br.com.midenor.easypayment.acquirers.pagseguro;

import br.com.midenor.easypayment.data.domain.request.Request;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "request")
public class RequestTransactionPagSeguro extends Request.RequestTransaction{

    @Element(name = "PagSeguroEncryption", required = false)
    PagSeguroEncrypt pagSeguroEncrypt;

    @Element
    String applicationVersion = "1.0.0";

}
