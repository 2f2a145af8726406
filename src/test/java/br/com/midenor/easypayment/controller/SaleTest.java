/*
 * Tests sales with chip, stripe and typed cards, the PagSeguro product, the amount and instalment
 * limits, and refusal by the gateway or by the card. app and sell are package-private and also
 * serve AfterSaleTest. Each test builds a fresh Bluetooth PaymentApp and sells. It then checks
 * TransactionMain's response, the last stored transaction, the pinpad's commands, the gateway's
 * sale records and Robolectric's log.
 */
package br.com.midenor.easypayment.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import br.com.midenor.easypayment.PaymentApp;
import br.com.midenor.easypayment.data.DAO.transaction.TransactionSource;
import br.com.midenor.easypayment.data.domain.request.Request;
import br.com.midenor.easypayment.data.domain.request.TransactionDataInfo;
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse;
import br.com.midenor.easypayment.data.gateway.EnumTransformUtil;
import br.com.midenor.easypayment.enummeration.MainMethodsEnum;
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;
import br.com.midenor.easypayment.enummeration.TypeOfCommunicationEnum;
import standin.pinpad.PaxPinpad;
import standin.usb.ShadowBulkConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PaxPinpad.DeviceShadow.class, ShadowBulkConnection.class})
public class SaleTest {

    // Card numbers used as the pan; VISA is also what typed entry answers in most tests.
    static final String VISA = "4761739001010010", MASTERCARD = "5123450000000008";

    /** An app whose terminal holds the card; the user picks the product named. */
    static PaymentApp app(PaxPinpad.Card card, String product) {
        PaymentApp app = new PaymentApp(TypeOfCommunicationEnum.BLUETOOTH_PAX, "12345678000199", null);
        app.pinpad.setCard(card);
        app.product = product;
        // The typed number equals the card's pan, so typed entry, confirmation and TYPE validation
        // all answer with the card held.
        app.cardNumber = card.pan;
        app.expiry = "12/28";
        return app;
    }

    // The amount is written with a decimal comma, e.g. "15,00" comes back as "15.00".
    static TransactionMain sell(PaymentApp app, MainMethodsEnum type, String amount) {
        TransactionDataInfo data = new TransactionDataInfo(amount);
        data.setProduct(true);
        return app.run(type, b -> b.withTransactionParams(data));
    }

    // The last stored row is the latest sale; get throws if nothing was stored.
    private static TransactionResponse stored(PaymentApp app) {
        TransactionSource source = new TransactionSource(app.context);
        source.open();
        java.util.List<TransactionResponse> all = source.getAllTransactions();
        TransactionResponse saved = all.get(all.size() - 1);
        source.close();
        return saved;
    }

    @Test
    public void chipSaleIsApprovedSavedAndItsReceiptsFilled() {
        PaymentApp app = app(PaxPinpad.Card.chip(VISA, "2812", "MARIA SILVA"), "CREDITO A VISTA");
        TransactionMain main = sell(app, MainMethodsEnum.START_TRANSACTION, "15,00");
        assertNull(app.failure());
        TransactionResponse sale = main.getTransactionResponse();
        assertEquals("15.00", sale.getAmmount());
        assertEquals("visa", sale.getCardBrand());
        assertTrue(sale.getAuthCode().length() > 0);
        assertEquals(sale.getTransactionId(), stored(app).getTransactionId());
        // "R$ 15,00" is the form MonetaryConversionUtil.convertToFormatedAmmount gives for "1500".
        assertTrue(main.getReceipts().receipts.get(0).getLabels().stream().anyMatch(l -> l.getValue().equals("R$ 15,00")));
        // The chip offers credit only (application 01): the debit product is not offered.
        assertTrue(app.log.contains("CHOOSE_PRODUCT [CREDITO A VISTA, PARCELADO LOJA, PARCELADO EMISSOR, PAGSEGURO CREDITO]"));
        // No log line may contain the full card number.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(VISA)));
    }

    @Test
    public void anEnumTheGatewayXmlWritesReadsBack() {
        EnumTransformUtil cvv = new EnumTransformUtil(Request.CvvStatus.class);
        // An enum value written and read back must come out the same.
        assertEquals(Request.CvvStatus.NO_EXISTS, cvv.read(cvv.write(Request.CvvStatus.NO_EXISTS)));
    }

    @Test
    public void stripeAndTypedSalesAreApproved() {
        // A Mastercard stripe with the DEBITO product must be stored with brand "mastercard".
        PaymentApp stripe = app(PaxPinpad.Card.stripe(MASTERCARD, "2812", "JOAO SOUZA"), "DEBITO");
        sell(stripe, MainMethodsEnum.START_TRANSACTION, "20,00");
        assertNull(stripe.failure());
        assertEquals("mastercard", stored(stripe).getCardBrand());

        PaymentApp typed = app(PaxPinpad.Card.chip(VISA, "2812", "MARIA SILVA"), "CREDITO A VISTA");
        // A typed sale of "9,90" must come back as "9.90" and be stored with card type "typed".
        TransactionMain main = sell(typed, MainMethodsEnum.START_TYPED_TRANSACTION, "9,90");
        assertNull(typed.failure());
        assertEquals("9.90", main.getTransactionResponse().getAmmount());
        assertEquals("typed", stored(typed).getCardType());
    }

    @Test
    public void pagSeguroSaleFindsTheWorkingKeyThePinpadHoldsAndIsApproved() {
        PaymentApp app = app(PaxPinpad.Card.chip(VISA, "2812", "MARIA SILVA"), "PAGSEGURO CREDITO");
        TransactionMain main = sell(app, MainMethodsEnum.START_TRANSACTION, "15,00");
        assertNull(app.failure());
        assertEquals("PAGSEGURO", main.getTransactionResponse().getAcquirer());
        // A PagSeguro sale sends more than two ENB commands, and the gateway records it as
        // CONFIRMED.
        assertTrue(app.pinpad.getCommands().stream().filter(c -> c.code.equals("ENB")).count() > 2);
        assertEquals("CONFIRMED", PaymentApp.gateway().getSales().stream()
                .filter(s -> s.tid.equals(main.getTransactionResponse().getTransactionId())).findFirst().get().status);
    }

    @Test
    public void amountsAndInstalmentsOutsideTheProductsRangesAreRefused() {
        PaymentApp small = app(PaxPinpad.Card.chip(VISA, "2812", "MARIA SILVA"), "CREDITO A VISTA");
        // "0,50" lies outside CREDITO A VISTA's amount range and gives INVALID_AMOUNT.
        sell(small, MainMethodsEnum.START_TRANSACTION, "0,50");
        assertEquals(ServiceErrorEnum.INVALID_AMOUNT, small.failure().getError());

        PaymentApp one = app(PaxPinpad.Card.chip(VISA, "2812", "MARIA SILVA"), "PARCELADO LOJA");
        // One instalment on PARCELADO LOJA is refused, while three are accepted and stored as 3.
        one.instalments = "1";
        sell(one, MainMethodsEnum.START_TRANSACTION, "100,00");
        assertEquals(ServiceErrorEnum.INVALID_INSTALMENTS, one.failure().getError());

        PaymentApp three = app(PaxPinpad.Card.chip(VISA, "2812", "MARIA SILVA"), "PARCELADO LOJA");
        three.instalments = "3";
        sell(three, MainMethodsEnum.START_TRANSACTION, "100,00");
        assertNull(three.failure());
        assertEquals(3, stored(three).getInstalments());
    }

    @Test
    public void aSaleTheGatewayRefusesOrTheCardDeniesEndsInOnFail() {
        PaymentApp refused = app(PaxPinpad.Card.chip(VISA, "2812", "MARIA SILVA"), "CREDITO A VISTA");
        // "1500,00" is refused by the gateway with TRANSACTION_ERROR and a message starting "VALOR
        // ACIMA".
        sell(refused, MainMethodsEnum.START_TRANSACTION, "1500,00");
        assertEquals(ServiceErrorEnum.TRANSACTION_ERROR, refused.failure().getError());
        assertTrue(refused.failure().getErrorDisplay().get(0).startsWith("VALOR ACIMA"));

        PaymentApp denied = app(PaxPinpad.Card.chip(VISA, "2812", "MARIA SILVA"), "CREDITO A VISTA");
        // The card denies at the end of the sale, so the sale fails with DENIED_BY_CARD.
        denied.pinpad.setDenyAtFinish(true);
        TransactionMain main = sell(denied, MainMethodsEnum.START_TRANSACTION, "15,00");
        assertEquals(ServiceErrorEnum.DENIED_BY_CARD, denied.failure().getError());
        TransactionSource source = new TransactionSource(denied.context);
        source.open();
        // Zero rows: neither the refused sale nor the denied one was stored.
        assertEquals(0, source.getAllTransactions().size());
        source.close();
    }
}
