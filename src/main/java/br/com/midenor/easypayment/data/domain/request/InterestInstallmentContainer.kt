/*
 * Wraps the installment options that toInterestInstallment builds from a plan list.
 */
package br.com.midenor.easypayment.data.domain.request

class InterestInstallmentContainer(val interestInstallments: List<InterestInstallment>)
