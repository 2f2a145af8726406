/*
 * Amount query kinds whose toString gives their number as text, so DAILY_EXTRACT prints as "3" and
 * NEXT_ANTECIPT as "1".
 */
package br.com.midenor.easypayment.enummeration;

public enum TypeOfRequestAmountEnum {
    DAILY_EXTRACT(3),
    NEXT_PAYMENT(2),
    NEXT_ANTECIPT(1);

    private int number;

    TypeOfRequestAmountEnum(int number){
        this.number = number;
    }

    @Override
    public String toString() {
        return String.valueOf(number);
    }
}
