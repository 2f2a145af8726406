/*
 * Turns a list of Plan into installment options and formats money values. toInterestInstallment
 * walks each plan's min..max range and prices each installment count with calcFinal. calcFinal
 * grosses the amount up by mdr, then grosses it up again by a rate that calcPerc sums over the
 * installments.
 */
@file:JvmName("PlanKt")

package br.com.midenor.easypayment.data.domain.request

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

/**
 * Plans are read in list order and counts in ascending order; a plan with min above max adds
 * nothing, and any null field throws.
 */
fun List<Plan>.toInterestInstallment(amount: Double): InterestInstallmentContainer {
    val interestInstallmentList = mutableListOf<InterestInstallment>()
    this.forEach { plan ->
        for (installment in plan.min!!..plan.max!!) {
            interestInstallmentList.add(
                InterestInstallment(
                    installment, calcFinal(
                        amount, plan.mdr!!, plan.antecipPercent!!, installment
                    )
                )
            )
        }
    }

    return InterestInstallmentContainer(interestInstallmentList)
}

fun Double.toRound2Spaces(): String = java.math.BigDecimal(this).setScale(
    2,
    RoundingMode.HALF_EVEN
).toString()

fun Double.formatMoney(): String =
    NumberFormat.getCurrencyInstance(Locale("pt", "br")).format(this)

fun String.formatDouble(): String {
    val nf = NumberFormat.getNumberInstance(Locale.US).apply { minimumFractionDigits = 2 }
    if (this == "0") {
        return nf.format(BigDecimal(this).setScale(2, BigDecimal.ROUND_HALF_UP))
    }
    val decimalFormat = DecimalFormat("0.00")
    return decimalFormat.format(this.toDouble() / 100).replace(",", ".")
}

/**
 * Sums ((k*30-1)*mdr/30)/installmentTotal for k from installment down to 1; for example, 2, 2, 3
 * gives 2.95+1.45 = 4.4.
 */
fun calcPerc(installment: Int, installmentTotal: Int, mdr: Double): Double {
    val calcVal = ((installment * 30.0) - 1)
    val calcValCorrected = calcVal * (mdr / 30.0)
    val calcFinal = calcValCorrected / installmentTotal

    return if (installment > 1) calcFinal + calcPerc(installment - 1, installmentTotal, mdr)
    else calcFinal
}


fun calcFinal(amount: Double, mdr: Double, antecipPercentage: Double, installment: Int): Double {
    val mdrCorrected = calCorrected(amount, mdr)
    val inputVal = calcPerc(installment, installment, antecipPercentage)
    return calCorrected(mdrCorrected, inputVal)
}

/**
 * Divides the amount by (100-mdr) percent: 100 with mdr 2 gives about 102.04.
 */
fun calCorrected(amount: Double, mdr: Double): Double = (amount / (100 - mdr)) * 100
