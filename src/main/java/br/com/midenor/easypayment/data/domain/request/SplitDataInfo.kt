package br.com.midenor.easypayment.data.domain.request

/**
 * nsu plus the merchants to split; the list starts empty.
 */
class SplitDataInfo {
    var nsu: String? = null
    var merchantsToSplit: List<Merchant> = mutableListOf()
}
