/*
 * Holds the input for one transaction: its type, an amount normalized to a digits-only string, an
 * installment count and a split-mode flag, plus deprecated card permissions and a product flag.
 * The amount passes through setAmmount, and that stored string feeds getFormatedValue and
 * getDoubleValue via MonetaryConversionUtil.
 */
package br.com.midenor.easypayment.data.domain.request;

import br.com.midenor.easypayment.enummeration.CardPermissionEnum;
import br.com.midenor.easypayment.enummeration.TypeOfTransactionEnum;
import br.com.midenor.easypayment.util.CString;
import br.com.midenor.easypayment.util.MonetaryConversionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TransactionDataInfo {


    private TypeOfTransactionEnum typeOfTransaction;

    /**
     * This default is stored directly. Only values passed to setInstalmentsString go through
     * CString.paddingLeftZero(…, 2).
     */
    @Deprecated
    private String instalmentsString = "01";
    private String amount;
    @Deprecated
    private List<CardPermissionEnum> cardPermissions;
    @Deprecated
    private boolean product = false;

    /**
     * Toggled only by enableSliptMode and disableSplitMode, and not included in toString.
     */
    private Boolean splitMode = false;
    public TransactionDataInfo() {

    }

    /**
     * Routes through setAmmount, so the amount is normalized just as it is when set later.
     */
    public TransactionDataInfo(String ammount) {
        setAmmount(ammount);
    }

    public void enableSliptMode(){
        splitMode = true;
    }

    public void disableSplitMode(){
        splitMode = false;
    }

    public boolean hasProduct() {
        return product;
    }

    public void setProduct(boolean product) {
        this.product = product;
    }


    @Deprecated
    public void addCardPermissions(CardPermissionEnum cpe) {
        // Created lazily on the first single add. Until then the list is null.
        if (cardPermissions == null) {
            cardPermissions = new ArrayList<>();
        }
        cardPermissions.add(cpe);
    }

    /**
     * Replaces any existing list with the caller's raw ArrayList, which is stored as is. Its
     * elements are not type-checked at compile time.
     */
    public void addCardPermissions(ArrayList cardPermissions) {
        this.cardPermissions = cardPermissions;
    }


    /**
     * Wraps the stored list, so at least one addCardPermissions call must come first: with the
     * list still null, Collections.unmodifiableList throws NullPointerException.
     */
    public List<CardPermissionEnum> getCardPermissions() {
        return Collections.unmodifiableList(cardPermissions);
    }

    public TypeOfTransactionEnum getTypeOfTransactionEnum() {
        return typeOfTransaction;
    }

    public void setTypeOfTransaction(TypeOfTransactionEnum typeOfTransaction) {
        this.typeOfTransaction = typeOfTransaction;
    }

    public String getAmmount() {
        return amount;
    }

    /**
     * Strips "R$", commas, dots and spaces, then left-pads with CString.paddingLeftZero to 12.
     * Traced: "R$ 1.234,56" becomes "123456" before padding. Separators are dropped rather than
     * interpreted, so "10" gives "10" but "10,00" gives "1000".
     */
    public void setAmmount(String ammount) {
        this.amount = CString.paddingLeftZero(ammount
                .replace("R$", "")
                .replace(",", "")
                .replace(".", "")
                .replace(" ", ""), 12);
    }

    /**
     * A linear scan. The for-each throws NullPointerException if no permission list was ever set.
     */
    public boolean hasPermission(CardPermissionEnum cpe) {
        for (CardPermissionEnum cardPermissionEnum : cardPermissions) {
            if (cardPermissionEnum.equals(cpe))
                return true;
        }
        return false;
    }

    public String getInstalmentsString() {
        return instalmentsString;
    }

    public void setInstalmentsString(String instalmentsString) {
        this.instalmentsString = CString.paddingLeftZero(instalmentsString, 2);
    }

    public String getFormatedValue() {
        return MonetaryConversionUtil.convertToFormatedAmmount(amount);
    }

    public String getDoubleValue() {
        return MonetaryConversionUtil.convertToDoubleAmmount(amount);
    }


    /**
     * Same effect as setProduct.
     */
    public void setHasProduct(boolean product) {
        this.product = product;
    }

    @Override
    public String toString() {
        return "TransactionDataInfo{" +
                "typeOfTransaction=" + typeOfTransaction +
                ", instalmentsString='" + instalmentsString + '\'' +
                ", amount='" + amount + '\'' +
                ", cardPermissions=" + cardPermissions +
                ", product=" + product +
                '}';
    }

    public Boolean getSplitMode() {
        return splitMode;
    }
}
