/*
 * Builds the parameter objects for the card-reader steps of a payment: reading the card, running
 * the chip, capturing the PIN and finishing the chip, plus a per-acquirer list of card
 * permissions. Each of the first three steps has a default variant, which fills fixed values
 * chosen by acquirer, and a product variant, which copies the settings of a server Product
 * instead. The methods do not depend on one another and keep no state beyond the Context, which
 * only the default PIN builder reads for localized labels. The class extends AsyncTask, but its
 * background step does nothing, so every builder runs on the calling thread.
 */
package br.com.midenor.easypayment.completer;

import android.content.Context;
import android.os.AsyncTask;

import br.com.midenor.easypayment.R;
import br.com.midenor.easypayment.data.domain.request.FinishChipInfo;
import br.com.midenor.easypayment.data.domain.request.GetCardInfo;
import br.com.midenor.easypayment.data.domain.request.GetDataCardInfo;
import br.com.midenor.easypayment.data.domain.request.GetPinInfo;
import br.com.midenor.easypayment.data.domain.request.GoOnChipInfo;
import br.com.midenor.easypayment.data.domain.request.InitialDataInfo;
import br.com.midenor.easypayment.data.domain.request.TransactionDataInfo;
import br.com.midenor.easypayment.data.domain.response.UserResponse;
import br.com.midenor.easypayment.data.domain.response.server.Product;
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.Card;
import br.com.midenor.easypayment.enummeration.AcquireEnum;
import br.com.midenor.easypayment.enummeration.CardPermissionEnum;
import br.com.midenor.easypayment.enummeration.TypeOfTransactionEnum;
import br.com.midenor.easypayment.error.TransactionException;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Class to help to fill requires of setters
 */
public class CompleterInfoObjects extends AsyncTask<Void, Void, Void> {

    /**
     * Read only by getDefaultGetPin to resolve the value and password labels from string
     * resources.
     */
    protected Context context;

    public CompleterInfoObjects(Context context) {
        this.context = context;
    }

    /**
     * Fills a card-read request whose identifier and default application type depend on the
     * acquirer. Without transaction data the type is NONE for STONE and for other acquirers but
     * DEBIT for GENERAL. With transaction data, STONE and GENERAL copy the transaction's type,
     * while other acquirers keep NONE. initialDataInfo's acquire must be non-null or the switch
     * throws. userResponse must also be non-null with a non-null Bc timestamp, or the equals check
     * throws.
     */
    public GetCardInfo getDefaultGetCard(InitialDataInfo initialDataInfo,
            TransactionDataInfo transactionDataInfo, UserResponse userResponse) {
        GetCardInfo getCardInfo = new GetCardInfo();

        switch (initialDataInfo.getAcquire())
        {
            case STONE:
                getCardInfo.setIdentifierAcquire("08");

                if(transactionDataInfo == null)
                {

                    getCardInfo.setTypeOfApplication(TypeOfTransactionEnum.NONE);
                    // Without transaction data the amount is sent as twelve zero digits.
                    getCardInfo.setInitialValueTransaction("000000000000");
                }
                else
                {
                    getCardInfo.setTypeOfApplication(transactionDataInfo.getTypeOfTransactionEnum());
                    getCardInfo.setInitialValueTransaction(transactionDataInfo.getAmmount());
                }

                // The date and hour fields are both passed the same time-zone value from the
                // initial data.
                getCardInfo.setDateOfTransaction(initialDataInfo.getTimeZone());
                getCardInfo.setHourOfTransaction(initialDataInfo.getTimeZone());

                // Prefers the Bc timestamp and falls back to the plain timestamp only when the Bc
                // one is the empty string. A null Bc timestamp throws here instead of falling
                // back.
                if (userResponse.getTimeStampBc().equals(""))
                    getCardInfo.setTimeStump(userResponse.getTimeStamp());
                else
                    getCardInfo.setTimeStump(userResponse.getTimeStampBc());

                // Every acquirer branch sends the contactless field as "00".
                getCardInfo.setContactLess("00");

                break;
            // Matches the STONE branch except for identifier "00" and a DEBIT default type when no
            // transaction data is given.
            case GENERAL:
                getCardInfo.setIdentifierAcquire("00");
                if(transactionDataInfo == null)
                {

                    getCardInfo.setTypeOfApplication(TypeOfTransactionEnum.DEBIT);
                    getCardInfo.setInitialValueTransaction("000000000000");
                }
                else
                {
                    getCardInfo.setTypeOfApplication(transactionDataInfo.getTypeOfTransactionEnum());
                    getCardInfo.setInitialValueTransaction(transactionDataInfo.getAmmount());
                }

                getCardInfo.setDateOfTransaction(initialDataInfo.getTimeZone());
                getCardInfo.setHourOfTransaction(initialDataInfo.getTimeZone());

                if (userResponse.getTimeStampBc().equals(""))
                    getCardInfo.setTimeStump(userResponse.getTimeStamp());
                else
                    getCardInfo.setTimeStump(userResponse.getTimeStampBc());

                getCardInfo.setContactLess("00");

                break;
            // Any other acquirer ignores the transaction's type and sends NONE in both cases, but
            // still copies the transaction amount when one is given.
            default:
                getCardInfo.setIdentifierAcquire("00");
                if(transactionDataInfo == null)
                {

                    getCardInfo.setTypeOfApplication(TypeOfTransactionEnum.NONE);
                    getCardInfo.setInitialValueTransaction("000000000000");
                }
                else
                {
                    getCardInfo.setTypeOfApplication(TypeOfTransactionEnum.NONE);
                    getCardInfo.setInitialValueTransaction(transactionDataInfo.getAmmount());
                }

                getCardInfo.setDateOfTransaction(initialDataInfo.getTimeZone());
                getCardInfo.setHourOfTransaction(initialDataInfo.getTimeZone());

                if (userResponse.getTimeStampBc().equals(""))
                    getCardInfo.setTimeStump(userResponse.getTimeStamp());
                else
                    getCardInfo.setTimeStump(userResponse.getTimeStampBc());

                getCardInfo.setContactLess("00");
                break;
        }

        return getCardInfo;

    }

    /**
     * Unlike getDefaultGetCard, this takes the identifier from the acquirer enum itself, always
     * sends type NONE and uses the Bc timestamp with no fallback. transactionDataInfo must be
     * non-null because its amount is read unconditionally.
     */
    public GetCardInfo getProductGetCard(InitialDataInfo initialDataInfo,
            TransactionDataInfo transactionDataInfo, UserResponse userResponse) {

        GetCardInfo getCardInfo = new GetCardInfo();

        getCardInfo.setIdentifierAcquire(initialDataInfo.getAcquire().getIdentifier());
        getCardInfo.setTypeOfApplication(TypeOfTransactionEnum.NONE);
        getCardInfo.setInitialValueTransaction(transactionDataInfo.getAmmount());
        getCardInfo.setDateOfTransaction(initialDataInfo.getTimeZone());
        getCardInfo.setHourOfTransaction(initialDataInfo.getTimeZone());
        getCardInfo.setTimeStump(userResponse.getTimeStampBc());
        getCardInfo.setContactLess("00");

        return getCardInfo;

    }

    /**
     * STONE and every other acquirer get the same fixed chip parameters: no cash back, not
     * blacklisted, offline, PIN required, DUKPT 3DES with key index "16", and terminal risk
     * management on. Only the TLV tag list differs. transactionData must be non-null because its
     * amount is always copied.
     */
    public GoOnChipInfo getDefaultGoOnChip(AcquireEnum acquire, TransactionDataInfo transactionData) {

        GoOnChipInfo goOnChipInfo = new GoOnChipInfo();

        switch (acquire)
        {
            case STONE:
                goOnChipInfo.setAmmount(transactionData.getAmmount());
                goOnChipInfo.setCashBack("000000000000");
                goOnChipInfo.setIsBlackList(false);
                goOnChipInfo.setTransacionOnline(false);
                goOnChipInfo.setPinRequired(true);
                goOnChipInfo.setModeOfCriptografy(GetDataCardInfo.ModeOfCriptografy.DUKPT_3DES);
                goOnChipInfo.setIndexCipher("16");
                goOnChipInfo.setWorkingKey("00000000000000000000000000000000");
                goOnChipInfo.setTerminalRiskManagement(true);
                goOnChipInfo.setTerminalFloorLimit("00000000");
                goOnChipInfo.setTerminalPercentage("20");
                goOnChipInfo.setThresholdValue("000003E8");
                goOnChipInfo.setMaximumTargetPercent("80");
                // Only the STONE branch sends a non-empty tag list; the default branch sends an
                // empty string.
                goOnChipInfo.setTlvData("5F2A82959A9C9F029F109F1A9F1E9F269F339F369F379F279F34");
                break;
            default:
                goOnChipInfo.setAmmount(transactionData.getAmmount());
                goOnChipInfo.setCashBack("000000000000");
                goOnChipInfo.setIsBlackList(false);
                goOnChipInfo.setTransacionOnline(false);
                goOnChipInfo.setPinRequired(true);
                goOnChipInfo.setModeOfCriptografy(GetDataCardInfo.ModeOfCriptografy.DUKPT_3DES);
                goOnChipInfo.setIndexCipher("16");
                goOnChipInfo.setWorkingKey("00000000000000000000000000000000");
                goOnChipInfo.setTerminalRiskManagement(true);
                goOnChipInfo.setTerminalFloorLimit("00000000");
                goOnChipInfo.setTerminalPercentage("20");
                goOnChipInfo.setThresholdValue("000003E8");
                goOnChipInfo.setMaximumTargetPercent("80");
                goOnChipInfo.setTlvData("");
                break;

        }

        return goOnChipInfo;
    }



    /**
     * Sends the same fields as getDefaultGoOnChip, but the key index, encryption mode, working
     * key, risk management, floor limit, percentages, threshold and TLV tags come from the
     * product. Cash back, blacklist, online flag and PIN-required stay fixed. Both transactionData
     * and product must be non-null.
     */
    public GoOnChipInfo getProductGoOnChip(TransactionDataInfo transactionData, Product product)
    throws TransactionException {

        GoOnChipInfo goOnChipInfo = new GoOnChipInfo();

        goOnChipInfo.setIndexCipher(product.getIndexOfCipher());
        goOnChipInfo.setCashBack("000000000000");
        goOnChipInfo.setAmmount(transactionData.getAmmount());
        goOnChipInfo.setIsBlackList(false);
        goOnChipInfo.setTransacionOnline(false);

        goOnChipInfo.setPinRequired(true);

        // Uses the product's converted encrypt mode, whereas getProductGetPin passes
        // getEncryptMode unconverted.
        goOnChipInfo.setModeOfCriptografy(product.getEncryptModeConverted());
        goOnChipInfo.setWorkingKey(product.getWorkingKey());

        goOnChipInfo.setTerminalRiskManagement(product.isTerminalRiskManagement());

        goOnChipInfo.setTerminalFloorLimit(product.getTerminalFloorLimit());

        goOnChipInfo.setTerminalPercentage(product.getTerminalPercentage());

        goOnChipInfo.setThresholdValue(product.getThresholdValue());
        goOnChipInfo.setMaximumTargetPercent(product.getMaximumTargetPercent());

        goOnChipInfo.setTlvData(product.getTagsEmvGOC());

        return goOnChipInfo;
    }

    /**
     * Both branches copy the card's PAN and use fixed DUKPT 3DES encryption with key index "16".
     * They differ only in the display prompt: STONE uses fixed Portuguese labels, and other
     * acquirers use the localized value and password strings from the context. card must be
     * non-null, and so must transactionData, since its formatted value is read in both branches.
     */
    public GetPinInfo getDefaultGetPin(AcquireEnum acquire, Card card,
            TransactionDataInfo transactionData) {
        GetPinInfo getPinInfo = new GetPinInfo();


        switch (acquire)
        {
            case STONE:
                getPinInfo.setPan(card.getPan());
                getPinInfo.setModeOfCriptografy(GetDataCardInfo.ModeOfCriptografy.DUKPT_3DES);
                getPinInfo.setIndexCipher("16");
                getPinInfo.setWorkingKey("00000000000000000000000000000000");
                getPinInfo.setMessageToDisplay("valor: " + transactionData.getFormatedValue(), "senha:");
                break;
            default:
                getPinInfo.setPan(card.getPan());
                getPinInfo.setModeOfCriptografy(GetDataCardInfo.ModeOfCriptografy.DUKPT_3DES);
                getPinInfo.setIndexCipher("16");
                getPinInfo.setWorkingKey("00000000000000000000000000000000");
                // The formatted value is appended to the format pattern, so the value label lands
                // directly before the amount with no separator, while the password label is
                // followed by ": ".
                getPinInfo.setMessageToDisplay(String.format("%s" + transactionData.getFormatedValue(), context.getString(R.string.value)), String.format("%s: ", context.getString(R.string.password)));
                break;

        }

        return getPinInfo;
    }

    /**
     * Takes the encryption mode, key index and working key from the product, and shows a prompt
     * with fixed labels instead of the context's strings. card, transactionData and product must
     * all be non-null.
     */
    public GetPinInfo getProductGetPin(Card card, TransactionDataInfo transactionData,
            Product product) throws TransactionException {

        GetPinInfo getPinInfo = new GetPinInfo();

        getPinInfo.setPan(card.getPan());
        getPinInfo.setModeOfCriptografy(product.getEncryptMode());
        getPinInfo.setIndexCipher(product.getIndexOfCipher());
        getPinInfo.setWorkingKey(product.getWorkingKey());
        getPinInfo.setMessageToDisplay("valor: " + transactionData.getFormatedValue(), "senha: ");

        return getPinInfo;
    }

    /**
     * With no response, or a null or empty brand response, this reports communication status "1",
     * authorization code "00" and empty TLV data. Otherwise it reports status "0", the brand
     * response as the authorization code, and the response's TLV data. Both cases use the
     * EMV_FALL_GRADE issuer type.
     */
    public FinishChipInfo getFinishChip(TransactionResponse transactionResponse) {

        FinishChipInfo finishChipInfo = new FinishChipInfo();


        if(transactionResponse == null || transactionResponse.getCardBrandResponse() == null || transactionResponse.getCardBrandResponse().equals("") || transactionResponse.getCardBrandResponse() == null || transactionResponse.getCardBrandResponse().equals(""))
        {
            finishChipInfo.setStatusOfCommunication("1");
            finishChipInfo.setTypeOfIssuer(FinishChipInfo.TypeOfIssuer.EMV_FALL_GRADE);
            finishChipInfo.setAuthorizationResponseCode("00");
            finishChipInfo.setTlvData("");
        } else {
            finishChipInfo.setStatusOfCommunication("0");
            finishChipInfo.setTypeOfIssuer(FinishChipInfo.TypeOfIssuer.EMV_FALL_GRADE);
            finishChipInfo.setAuthorizationResponseCode(transactionResponse.getCardBrandResponse());
            finishChipInfo.setTlvData(transactionResponse.getTlvData());
        }

        return finishChipInfo;
    }

    /**
     * Returns a new raw list of CardPermissionEnum values for the acquirer. STONE gets seven
     * entries, adding stripe number validation, the debit PIN rule and the two credit CVV rules.
     * Any other acquirer gets four, including typed fallback, which STONE's list lacks. A null
     * acquire throws at the switch.
     */
    public static ArrayList getCardPermissionsByAcquire(AcquireEnum acquire)
    {
        ArrayList cardPermissions = new ArrayList();

        switch (acquire)
        {
            case STONE:
                Collections.addAll(cardPermissions,
                        CardPermissionEnum.FALLBACK_CARD,
                        CardPermissionEnum.CHIP_CARD,
                        CardPermissionEnum.STRIPE_CARD,
                        CardPermissionEnum.VALIDATE_STRIPE_CREDIT_WITH_NUMBER,
                        CardPermissionEnum.PIN_REQUEST_STRIPE_DEBIT,
                        CardPermissionEnum.CVV_REQUEST_STRIPE_CREDIT,
                        CardPermissionEnum.CVV_NULL_CREDIT);
                break;
            default:
                Collections.addAll(cardPermissions,
                        CardPermissionEnum.FALLBACK_CARD,
                        CardPermissionEnum.FALLBACK_CARD_TYPED,
                        CardPermissionEnum.CHIP_CARD,
                        CardPermissionEnum.STRIPE_CARD);
                break;

        }

        return cardPermissions;
    }

    /**
     * Does nothing and returns null, so executing this task has no effect; the builders above
     * produce their results only when called directly.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        return null;
    }
}
