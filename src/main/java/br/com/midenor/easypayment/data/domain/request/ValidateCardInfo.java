/*
 * Checks whether a card read from the terminal matches the card of an earlier TransactionResponse.
 * The constructor captures the response's transaction type and PAN string along with the chosen
 * TypeOfValidation. equals(Card, key) masks the new card's PAN, hashes it with the key through
 * CHash.hashPan and compares the result with the captured string.
 */
package br.com.midenor.easypayment.data.domain.request;

import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.Card;
import br.com.midenor.easypayment.enummeration.TypeOfTransactionEnum;
import br.com.midenor.easypayment.util.CHash;
import br.com.midenor.easypayment.util.CString;

public class ValidateCardInfo {

    private String cardNumber;
    private final TypeOfTransactionEnum typeOfTransaction;
    private TypeOfValidation typeOfValidation;

    public ValidateCardInfo(TransactionResponse transactionResponse, TypeOfValidation typeOfValidation) {
        typeOfTransaction = transactionResponse.getTypeOfTransactionEnum();
        // The result is compared with CHash.hashPan output, so this must be in the hashed form
        // that call produces.
        cardNumber = transactionResponse.getPanMasked();
        this.typeOfValidation = typeOfValidation;
    }

    public boolean isCardValidation(){
        return typeOfValidation.equals(TypeOfValidation.CARD);
    }

    /**
     * An overload, not an override of Object.equals. Traced with a 16-digit PAN 1234567890123456:
     * the first six digits are 123456, the last four are 3456, the middle is padded to 16 - 10 = 6
     * asterisks, which gives 123456******3456 before hashing.
     */
    public boolean equals(Card card, String key) {

        String pan = card.getPan();
        // The PAN must have at least six characters, or substring throws
        // StringIndexOutOfBoundsException.
        String firstDigits = pan.substring(0, 6);
        String lastDigits = pan.substring(pan.length() - 4);
        String middleDigits = CString.paddingRight("", pan.length() - (firstDigits.length() + lastDigits.length()), "*");
        String maskedPan = firstDigits + middleDigits + lastDigits;
        return cardNumber.equals(CHash.hashPan(maskedPan, key));
    }

    public TypeOfTransactionEnum getTypeOfTransaction() {
        return typeOfTransaction;
    }

    public enum TypeOfValidation {
        CARD,
        TYPE
    }
}
