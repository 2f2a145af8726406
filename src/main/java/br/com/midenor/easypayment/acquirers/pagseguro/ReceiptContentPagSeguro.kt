package br.com.midenor.easypayment.acquirers.pagseguro

import br.com.midenor.easypayment.data.domain.response.Response
import br.com.midenor.easypayment.data.domain.response.UserResponse
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse

/**
 * Fills the receipt placeholders from the transaction's amount, the establishment's trading name
 * (the user's when the establishment has none) and the user.
 */
@JvmName("replaceReceiptElements")
fun Response.ReceiptContent.replaceElements(
    transactionResponse: TransactionResponse,
    establishment: Response.ResponseTableLoad.EstablishmentLoad?,
    user: UserResponse
): Response.ReceiptContent {
    establishment?.tradingName?.let { user.tradingName = it }
    return replaceElements(transactionResponse.formatedValue, user)
}

fun replaceElements(
    receipts: Response.ReceiptContent,
    transactionResponse: TransactionResponse,
    establishment: Response.ResponseTableLoad.EstablishmentLoad?,
    user: UserResponse
): Response.ReceiptContent = receipts.replaceElements(transactionResponse, establishment, user)
