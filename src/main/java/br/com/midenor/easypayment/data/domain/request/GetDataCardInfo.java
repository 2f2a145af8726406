/*
 * Holds the key settings for reading card data: which encryption mode to use, a key index and a
 * working key. GetPinInfo and GoOnChipInfo extend it to share these fields. The mode can be set
 * either from a constant or from its exact name as text.
 */
package br.com.midenor.easypayment.data.domain.request;

import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;
import br.com.midenor.easypayment.error.TransactionException;
import br.com.midenor.easypayment.util.CString;

public class GetDataCardInfo {

    private ModeOfCriptografy modeOfCriptografy;
    private String indexCipher;
    private String workingKey;

    public ModeOfCriptografy getModeOfCriptografy() {
        return modeOfCriptografy;
    }

    /**
     * Maps a mode name to its constant by exact, case-sensitive match. Any other text throws
     * TransactionException with INVALID_KEY, and null throws NullPointerException from the switch.
     */
    public void setModeOfCriptografy(String modeOfCriptografy) throws TransactionException {

        switch (modeOfCriptografy) {
            case "MASTER_KEY_WORKING_DES":
                this.modeOfCriptografy = ModeOfCriptografy.MASTER_KEY_WORKING_DES;
                break;
            case "MASTER_KEY_WORKING_3DES":
                this.modeOfCriptografy = ModeOfCriptografy.MASTER_KEY_WORKING_3DES;
                break;
            case "DUKPT_DES":
                this.modeOfCriptografy = ModeOfCriptografy.DUKPT_DES;
                break;
            case "DUKPT_3DES":
                this.modeOfCriptografy = ModeOfCriptografy.DUKPT_3DES;
                break;
            default:
                throw new TransactionException(ServiceErrorEnum.INVALID_KEY);
        }
    }

    /**
     * Takes the constant directly with no check, so null is accepted here, while the String
     * overload throws on null.
     */
    public void setModeOfCriptografy(ModeOfCriptografy modeOfCriptografy) {
        this.modeOfCriptografy = modeOfCriptografy;
    }

    public String getIndexCipher() {
        return indexCipher;
    }

    public void setIndexCipher(String indexCipher) {
        this.indexCipher = CString.paddingLeftZero(indexCipher, 2);
    }

    public String getWorkingKey() {
        return workingKey;
    }

    public void setWorkingKey(String workingKey) {
        this.workingKey = workingKey;
    }

    /**
     * toString returns the digit code "0" to "3", so joining a mode into a string writes the
     * digit, not the name. The two MASTER_KEY modes map to 0 and 1, and the two DUKPT modes map to
     * 2 and 3.
     */
    public enum ModeOfCriptografy {

        MASTER_KEY_WORKING_DES("0"),
        MASTER_KEY_WORKING_3DES("1"),
        DUKPT_DES("2"),
        DUKPT_3DES("3");

        private final String value;

        ModeOfCriptografy(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
