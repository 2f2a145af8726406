/*
 * Reuses GetDataCardResponse unchanged under a name in the server package.
 */
package br.com.midenor.easypayment.data.domain.response.server;

import br.com.midenor.easypayment.data.domain.response.terminal.GetDataCardResponse;

public class TypedResponse extends GetDataCardResponse {
}
