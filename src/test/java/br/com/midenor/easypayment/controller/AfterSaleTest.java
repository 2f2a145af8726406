/*
 * Tests the operations that act on an earlier sale: card validation, cancellation, SMS receipt and
 * split. Each test first makes a 15,00 Visa chip sale through SaleTest's helpers, which also sets
 * app. It then runs further operations on the same PaymentApp, so they share its pinpad, its
 * stored data and the process-wide gateway. Results are checked through TransactionMain getters,
 * app.failure(), the local TransactionSource, text shown on the pinpad and the records the gateway
 * keeps.
 */
package br.com.midenor.easypayment.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import br.com.midenor.easypayment.PaymentApp;
import br.com.midenor.easypayment.data.DAO.transaction.TransactionSource;
import br.com.midenor.easypayment.data.domain.request.Merchant;
import br.com.midenor.easypayment.data.domain.request.ReceiptInfo;
import br.com.midenor.easypayment.data.domain.request.SplitDataInfo;
import br.com.midenor.easypayment.data.domain.request.ValidateCardInfo;
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.Card;
import br.com.midenor.easypayment.enummeration.MainMethodsEnum;
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;
import standin.gateway.Gateway;
import standin.pinpad.PaxPinpad;
import standin.usb.ShadowBulkConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PaxPinpad.DeviceShadow.class, ShadowBulkConnection.class})
public class AfterSaleTest {

    // Set by sale, and used afterwards by validate and cancel, so sale must run first in each
    // test.
    private PaymentApp app;

    private TransactionResponse sale(String product) {
        app = SaleTest.app(PaxPinpad.Card.chip(SaleTest.VISA, "2812", "MARIA SILVA"), product);
        return SaleTest.sell(app, MainMethodsEnum.START_TRANSACTION, "15,00").getTransactionResponse();
    }

    private Card validate(TransactionResponse sale, ValidateCardInfo.TypeOfValidation how) {
        // Returns the card the SDK read or had typed. It returns null when that card does not
        // match the sale, as onlyTheSalesCardIsValidReadOrTyped shows.
        TransactionMain main = app.run(MainMethodsEnum.START_VALID_CARD, b -> b.withValidateParams(sale, how));
        return main.getValidateCardResult();
    }

    private TransactionMain cancel(TransactionResponse sale, Card card) {
        return app.run(MainMethodsEnum.START_CANCELLATION, b -> b.withCancellationParams(sale, card));
    }

    // The first cancellation must succeed and mark the stored sale CANCELLED. A second one on the
    // same sale must fail, with pinpad text starting "TRANSACAO JA".
    private void cancelsOnceOnly(String product) {
        TransactionResponse sale = sale(product);
        TransactionMain main = cancel(sale, validate(sale, ValidateCardInfo.TypeOfValidation.CARD));
        assertNull(app.failure());
        assertEquals(sale.getTransactionId(), main.getCancellationResponse().getTransactionId());
        // The sale was entered as "15,00" and comes back with a dot and two decimals.
        assertEquals("15.00", main.getCancellationResponse().getAmmount());
        assertNotNull(main.getCancellationResponse().getDateOfCancellation());
        TransactionSource source = new TransactionSource(app.context);
        source.open();
        // Looks up the stored sale by transaction id; get() throws if it is missing, which fails
        // the test.
        assertEquals(TransactionResponse.TransactionStatus.CANCELLED, source.getAllTransactions().stream()
                .filter(t -> t.getTransactionId().equals(sale.getTransactionId())).findFirst().get().getStatus());
        source.close();

        // The card is validated again because each cancellation takes a card.
        cancel(sale, validate(sale, ValidateCardInfo.TypeOfValidation.CARD));
        assertNotNull(app.failure());
        assertTrue(app.pinpad.getDisplayed().stream().anyMatch(d -> d.startsWith("TRANSACAO JA")));
    }

    @Test
    public void aSaleIsCancelledOnceWithTheDefaultAcquirer() {
        cancelsOnceOnly("CREDITO A VISTA");
    }

    @Test
    public void aPagSeguroSaleIsCancelledOnce() {
        cancelsOnceOnly("PAGSEGURO CREDITO");
    }

    @Test
    public void aCancellationTheGatewayRefusesEndsInOnFailWithItsMessage() {
        TransactionResponse sale = sale("CREDITO A VISTA");
        Card card = validate(sale, ValidateCardInfo.TypeOfValidation.CARD);
        // An id the gateway has no sale for.
        sale.setTransactionId("999999");
        // Receipts are off for this run; info is shared by any later run of this app.
        app.info.setNeedReceipt(false);
        cancel(sale, card);
        // Runs of spaces are collapsed and the text trimmed before comparing, since the display
        // line may carry padding.
        assertEquals("TRANSACAO NAO ENCONTRADA", app.failure().getErrorDisplay().get(0).replaceAll(" +", " ").trim());
    }

    @Test
    public void theReceiptIsSentToAValidPhoneOnly() {
        TransactionResponse sale = sale("CREDITO A VISTA");
        ReceiptInfo receipt = new ReceiptInfo(sale, "11955550100");
        receipt.setCopy(ReceiptInfo.CopyEnum.SEND);
        app.run(MainMethodsEnum.START_SEND_RECEIPT, b -> b.withReceiptParams(receipt));
        assertNull(app.failure());
        // The last SMS the gateway recorded, the one just sent.
        Gateway.Sms sms = PaymentApp.gateway().getSmsReceipts().get(PaymentApp.gateway().getSmsReceipts().size() - 1);
        assertEquals("11955550100", sms.phone());
        assertEquals(sale.getTransactionId(), sms.tid());

        // A two-digit number must be refused with SEND_SMS.
        ReceiptInfo wrong = new ReceiptInfo(sale, "12");
        app.run(MainMethodsEnum.START_SEND_RECEIPT, b -> b.withReceiptParams(wrong));
        assertEquals(ServiceErrorEnum.SEND_SMS, app.failure().getError());
    }

    @Test
    public void onlyTheSalesCardIsValidReadOrTyped() {
        TransactionResponse sale = sale("CREDITO A VISTA");
        // TYPE validation is answered from app.cardNumber, the Visa number, so the pan returned
        // equals it.
        assertEquals(SaleTest.VISA, validate(sale, ValidateCardInfo.TypeOfValidation.TYPE).getPan());
        // A different card on the pinpad after the sale gives a null result and INVALID_CARD.
        app.pinpad.setCard(PaxPinpad.Card.chip(SaleTest.MASTERCARD, "2812", "JOAO SOUZA"));
        assertNull(validate(sale, ValidateCardInfo.TypeOfValidation.CARD));
        assertEquals(ServiceErrorEnum.INVALID_CARD, app.failure().getError());
    }

    @Test
    public void aSaleIsSplitUpToItsAmount() {
        TransactionResponse sale = sale("CREDITO A VISTA");
        // 10.0 + 5.0 = 15.0, which equals the 15,00 sale and is accepted. 10.0 + 10.0 = 20.0 below
        // exceeds it and gives VALUE_EXCEED.
        app.split = split(sale, 10.0, 5.0);
        // The setup is empty because split data reaches TransactionMain through app.split, not the
        // builder.
        app.run(MainMethodsEnum.START_SPLIT_TRANSACTION, b -> {});
        assertNull(app.failure());
        Gateway.Split split = PaymentApp.gateway().getSplits().get(PaymentApp.gateway().getSplits().size() - 1);
        assertEquals(sale.getTransactionId(), split.tid());
        // Both merchants must reach the gateway's split record.
        assertEquals(2, split.merchants().size());

        app.split = split(sale, 10.0, 10.0);
        app.run(MainMethodsEnum.START_SPLIT_TRANSACTION, b -> {});
        assertEquals(ServiceErrorEnum.VALUE_EXCEED, app.failure().getError());
    }

    // Two merchants with fixed affiliator and document values; the nsu is the sale's transaction
    // id.
    private static SplitDataInfo split(TransactionResponse sale, double first, double second) {
        SplitDataInfo split = new SplitDataInfo();
        split.setNsu(sale.getTransactionId());
        Merchant a = new Merchant(), b = new Merchant();
        a.setAffiliator("A1");
        a.setDocument("11111111000111");
        a.setAmount(first);
        b.setAffiliator("B2");
        b.setDocument("22222222000122");
        b.setAmount(second);
        split.setMerchantsToSplit(Arrays.asList(a, b));
        return split;
    }
}
