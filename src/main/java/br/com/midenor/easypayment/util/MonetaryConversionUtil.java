package br.com.midenor.easypayment.util;

import java.math.BigDecimal;

import br.com.midenor.easypayment.data.domain.request.PlanKt;

/**
 * Amounts travel as digits in cents, e.g. "000000001500".
 */
public class MonetaryConversionUtil {

    /**
     * "000000001500" gives "15.00".
     */
    public static String convertToDoubleAmmount(String cents) {
        return new BigDecimal(cents.trim()).movePointLeft(2).setScale(2).toPlainString();
    }

    /**
     * "1500" gives "R$ 15,00" (with a plain space, which the pinpad can show).
     */
    public static String convertToFormatedAmmount(String cents) {
        return PlanKt.formatMoney(new BigDecimal(cents.trim()).movePointLeft(2).doubleValue()).replace('\u00A0', ' ');
    }
}
