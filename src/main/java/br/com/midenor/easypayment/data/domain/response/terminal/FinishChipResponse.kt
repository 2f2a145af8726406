package br.com.midenor.easypayment.data.domain.response.terminal

/**
 * Tag 9F5B is carried apart from emvData; either may be null.
 */
class FinishChipResponse(
    val transactionApproved: Boolean,
    var emvData: String?,
    var tag9f5b: String?
)
