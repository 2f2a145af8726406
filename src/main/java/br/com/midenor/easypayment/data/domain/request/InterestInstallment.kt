/*
 * One installment option; toString shows per-installment and total values, rounded to cents and
 * formatted as Brazilian currency.
 */
package br.com.midenor.easypayment.data.domain.request

class InterestInstallment(val installment: Int, val amount: Double) {
    override fun toString(): String {
        return "$installment x ${(amount / installment).toRound2Spaces().toDouble().formatMoney()} (Total : ${amount.toRound2Spaces().toDouble().formatMoney()})";
    }

}
