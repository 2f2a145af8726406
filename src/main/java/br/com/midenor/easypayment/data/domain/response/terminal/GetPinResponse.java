/*
 * Reuses GetDataCardResponse as is, adding no fields or behavior.
 */
package br.com.midenor.easypayment.data.domain.response.terminal;

public class GetPinResponse extends GetDataCardResponse{

}
