package br.com.midenor.easypayment.controller;

import android.content.Context;

import br.com.midenor.easypayment.data.domain.request.InitialDataInfo;
import br.com.midenor.easypayment.data.domain.request.ReceiptInfo;
import br.com.midenor.easypayment.data.domain.request.TransactionDataInfo;
import br.com.midenor.easypayment.data.domain.request.ValidateCardInfo;
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.Card;
import br.com.midenor.easypayment.enummeration.MainMethodsEnum;
import br.com.midenor.easypayment.listeners.Response;

/**
 * The type Transaction builder.
 */
public class TransactionBuilder {

    private Context context;
    private InitialDataInfo initialDataInfo;
    private TransactionDataInfo transactionParam;
    private ReceiptInfo receiptParam;
    /**
     * These are held apart until build, which applies them only as a complete pair.
     */
    private TransactionResponse cancellationReceipt;
    private Card cancellationCard;
    private TransactionResponse validateReceipt;
    private ValidateCardInfo.TypeOfValidation typeOfValidation;
    private MainMethodsEnum mainMethodsEnum;
    private Response response;

    /**
     * Instantiates a new Transaction builder.
     *
     * @param context the context
     */
    public TransactionBuilder(final Context context) {
        this.context = context;
    }

    /**
     * With initial data info transaction builder.
     *
     * @param initialDataInfo the initial data info
     * @return the transaction builder
     */
    public TransactionBuilder withInitialDataInfo(final InitialDataInfo initialDataInfo) {
        this.initialDataInfo = initialDataInfo;
        return this;
    }

    /**
     * With transaction params transaction builder.
     *
     * @param params the params
     * @return the transaction builder
     */
    public TransactionBuilder withTransactionParams(final TransactionDataInfo params) {
        this.transactionParam = params;
        return this;
    }

    /**
     * With receipt params transaction builder.
     *
     * @param receiptParams the receipt params
     * @return the transaction builder
     */
    public TransactionBuilder withReceiptParams(final ReceiptInfo receiptParams) {
        this.receiptParam = receiptParams;
        return this;
    }

    /**
     * With cancellation params transaction builder.
     *
     * @param receipt     the receipt
     * @param cardTkpp the card tkpp
     * @return the transaction builder
     */
    public TransactionBuilder withCancellationParams(final TransactionResponse receipt,
                                                     final Card cardTkpp) {
        this.cancellationReceipt = receipt;
        this.cancellationCard = cardTkpp;
        return this;
    }

    /**
     * With validate params transaction builder.
     *
     * @param response         the response
     * @param typeOfValidation the type of validation
     * @return the transaction builder
     */
    public TransactionBuilder withValidateParams(final TransactionResponse response,
                                                 final ValidateCardInfo.TypeOfValidation typeOfValidation) {
        this.validateReceipt = response;
        this.typeOfValidation = typeOfValidation;
        return this;
    }

    /**
     * With type transaction builder.
     *
     * @param mainMethodsEnum the main methods enum
     * @return the transaction builder
     */
    public TransactionBuilder withType(final MainMethodsEnum mainMethodsEnum) {
        this.mainMethodsEnum = mainMethodsEnum;
        return this;
    }

    /**
     * With callback transaction builder.
     *
     * @param callback the callback
     * @return the transaction builder
     */
    public TransactionBuilder withCallback(final Response callback) {
        this.response = callback;
        return this;
    }

    /**
     * Build transaction main.
     *
     * @return the transaction main
     */
    public TransactionMain build() {
        // InitialDataInfo is the only required value, so build fails here with a RuntimeException
        // instead of later inside TransactionMain.
        if (initialDataInfo == null) {
            throw new RuntimeException("Please pass the InitialDataInfo");
        }
        // Each build makes a new TransactionMain. The builder keeps its values, so repeated builds
        // share the same parameter objects.
        TransactionMain transaction = new TransactionMain(initialDataInfo, context);

        // The type is optional here, but TransactionMain switches on it when run, so leave it
        // unset only if setTypeOfRequest is called afterwards.
        if (mainMethodsEnum != null) {
            transaction.setTypeOfRequest(mainMethodsEnum);
        }

        // Null values are skipped rather than passed on, so an unset option never overwrites what
        // TransactionMain already holds.
        if (response != null) {
            transaction.setCallback(response);
        }
        if (transactionParam != null) {
            transaction.setTransactionParams(transactionParam);
        }
        if (receiptParam != null) {
            transaction.setReceiptInfoParams(receiptParam);
        }
        // Both halves of the cancellation pair must be set. If either is null the pair is dropped
        // silently and START_CANCELLATION later fails with NULL_SERVICE.
        if (cancellationReceipt != null && cancellationCard != null) {
            transaction.setCancellationParams(cancellationReceipt, cancellationCard);
        }
        // The same pair rule applies to validation. A new ValidateCardInfo is made from the pair
        // on each build, and only when both parts are non-null.
        if (validateReceipt != null && typeOfValidation != null) {
            transaction.setValidateCardParams(new ValidateCardInfo(validateReceipt, typeOfValidation));
        }

        return transaction;
    }


}
