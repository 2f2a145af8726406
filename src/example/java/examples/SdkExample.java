package examples;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import br.com.midenor.easypayment.PaymentApp;
import br.com.midenor.easypayment.controller.TransactionBuilder;
import br.com.midenor.easypayment.controller.TransactionMain;
import br.com.midenor.easypayment.data.DAO.establishment.EstablishmentSource;
import br.com.midenor.easypayment.data.DAO.key.PublicKeySource;
import br.com.midenor.easypayment.data.DAO.products.ProductsSourceXml;
import br.com.midenor.easypayment.data.DAO.table.TableSourceXml;
import br.com.midenor.easypayment.data.DAO.transaction.TransactionSource;
import br.com.midenor.easypayment.data.DAO.user.UserSource;
import br.com.midenor.easypayment.data.domain.request.Merchant;
import br.com.midenor.easypayment.data.domain.request.ReceiptInfo;
import br.com.midenor.easypayment.data.domain.request.SplitDataInfo;
import br.com.midenor.easypayment.data.domain.request.TransactionDataInfo;
import br.com.midenor.easypayment.data.domain.request.ValidateCardInfo;
import br.com.midenor.easypayment.data.domain.response.Response;
import br.com.midenor.easypayment.data.domain.response.UserResponse;
import br.com.midenor.easypayment.data.domain.response.server.Product;
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.Card;
import br.com.midenor.easypayment.data.domain.response.terminal.CardTyped;
import br.com.midenor.easypayment.enummeration.MainMethodsEnum;
import br.com.midenor.easypayment.enummeration.TypeOfCommunicationEnum;
import standin.pinpad.PaxPinpad;
import standin.usb.ShadowBulkConnection;

/**
 * The SDK as an app drives it, against the pinpad and gateway stand-ins. The operations named in
 * -Dops run in order, e.g. -Dops=init,products,sale,cancel,delete; every input comes from the
 * command line (see README). Prints each request, the result, and what the operation stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PaxPinpad.DeviceShadow.class, ShadowBulkConnection.class})
public class SdkExample {

    // Reads a system property and falls back to otherwise when it is unset or empty, so -Dpan=
    // with no value still gives the default PAN; properties read with System.getProperty directly,
    // such as url and product, keep an empty or null value instead.
    private static String arg(String name, String otherwise) {
        String value = System.getProperty(name);
        return value == null || value.isEmpty() ? otherwise : value;
    }

    @Test
    public void run() {
        // The link must name a TypeOfCommunicationEnum constant exactly; valueOf throws
        // IllegalArgumentException for any other text before anything runs.
        PaymentApp app = new PaymentApp(TypeOfCommunicationEnum.valueOf(arg("link", "BLUETOOTH_PAX")),
                arg("register", "12345678000199"), System.getProperty("url"));
        app.info.setCompanyName(arg("company", "LOJA EXEMPLO"));
        app.pinpad.setIdentity("PAX", "D230", "1.00.00", "1.08", arg("serial", "53470001"));
        String pan = arg("pan", "4761739001010010");
        // Only the value stripe gives a magnetic-stripe card; any other value of -Dcard, including
        // a misspelling, gives a chip card.
        PaxPinpad.Card card = arg("card", "chip").equals("stripe")
                ? PaxPinpad.Card.stripe(pan, arg("expiry", "2812"), arg("holder", "MARIA SILVA"))
                : PaxPinpad.Card.chip(pan, arg("expiry", "2812"), arg("holder", "MARIA SILVA"));
        app.pinpad.setCard(card);
        app.pinpad.setPin(arg("pin", "1234"));
        app.pinpad.setDenyAtFinish(Boolean.parseBoolean(arg("cardDenies", "false")));
        app.product = System.getProperty("product");
        app.instalments = arg("instalments", "2");
        // The same PAN feeds both the card held to the pinpad and the typed-card fields, while the
        // typed expiry is written with a slash (12/28) unlike the pinpad card's 2812.
        app.cardNumber = pan;
        app.expiry = arg("typedExpiry", "12/28");
        app.cvv = arg("cvv", "123");
        // Results carried between operations: sale holds the last successful sale's response and
        // validated the last validation's card, and both are null until such an operation runs.
        TransactionResponse sale = null;
        Card validated = null;

        for (String op : arg("ops", "init").split(",")) {
            System.out.println("\n=== " + op + " over " + app.info.getTypeOfCommunication());
            // Cleared for each operation so the lines printed below belong to this operation
            // alone.
            app.log.clear();
            TransactionMain main = null;
            switch (op.trim()) {
                case "init":
                    main = app.run(MainMethodsEnum.START_INITIALIZATION, b -> {});
                    break;
                case "products":
                    main = app.run(MainMethodsEnum.START_LOAD_PRODUCTS, b -> {});
                    break;
                case "sale":
                case "typed":
                    // The amount is passed as a string with a comma as the decimal separator,
                    // 15,00 by default.
                    TransactionDataInfo data = new TransactionDataInfo(arg("amount", "15,00"));
                    data.setProduct(true);
                    main = app.run(op.equals("sale") ? MainMethodsEnum.START_TRANSACTION
                            : MainMethodsEnum.START_TYPED_TRANSACTION, b -> b.withTransactionParams(data));
                    // The sale is replaced only when run returned a controller and reported no
                    // failure, so a failed sale leaves an earlier successful one in place for
                    // later operations.
                    if (main != null && app.failure() == null) sale = main.getTransactionResponse();
                    break;
                case "receipt":
                    // Uses the last successful sale, which is still null if no sale ran earlier in
                    // -Dops.
                    ReceiptInfo receipt = new ReceiptInfo(sale, arg("phone", "11955550100"));
                    receipt.setCopy(ReceiptInfo.CopyEnum.valueOf(arg("copy", "SEND")));
                    main = app.run(MainMethodsEnum.START_SEND_RECEIPT, b -> b.withReceiptParams(receipt));
                    break;
                case "cancel":
                    // The card of the sale: the one read by a validation just before, or as typed.
                    TransactionResponse toCancel = sale;
                    // Without an earlier validation, a CardTyped is built from the PAN and the
                    // typed expiry, so cancelling needs no card read.
                    Card cancelCard = validated;
                    if (cancelCard == null) {
                        CardTyped typed = new CardTyped();
                        typed.setPan(pan);
                        typed.setLengthPan(pan.length());
                        typed.setAplicationExpirationData(app.expiry);
                        cancelCard = typed;
                    }
                    // Final copies are needed because sale and cancelCard are reassigned, and the
                    // builder lambda can capture only effectively final locals.
                    Card cardToCancel = cancelCard;
                    main = app.run(MainMethodsEnum.START_CANCELLATION, b -> b.withCancellationParams(toCancel, cardToCancel));
                    break;
                case "validate":
                    // The card shown for validation: the sale's, or another one (-DvalidatePan).
                    String shown = arg("validatePan", pan);
                    // app.cardNumber stays set to the shown PAN for every later operation in
                    // -Dops.
                    app.cardNumber = shown;
                    // The new card keeps the chip or stripe kind, the expiry and the holder of the
                    // card configured above, and changes only the PAN.
                    app.pinpad.setCard(card.chip ? PaxPinpad.Card.chip(shown, card.expiry, card.holder)
                            : PaxPinpad.Card.stripe(shown, card.expiry, card.holder));
                    TransactionResponse toValidate = sale;
                    main = app.run(MainMethodsEnum.START_VALID_CARD, b -> b.withValidateParams(toValidate,
                            ValidateCardInfo.TypeOfValidation.valueOf(arg("validate", "CARD"))));
                    // Stored even when the result is null, so a validation that returns no card
                    // clears the one a later cancel would reuse, and cancel then falls back to the
                    // typed card.
                    if (main != null) validated = main.getValidateCardResult();
                    break;
                case "split":
                    app.split = new SplitDataInfo();
                    // The split refers to the sale by its transaction id; without a sale, the
                    // -Dnsu value is used, 0 by default.
                    app.split.setNsu(sale == null ? arg("nsu", "0") : String.valueOf(sale.getTransactionId()));
                    List<Merchant> merchants = new ArrayList<>();
                    // Each merchant is written as affiliator/document:amount; for
                    // A1/11111111000111:5.00, splitting on / gives A1, the part of the rest before
                    // : gives the document, and the text after : parses to 5.0.
                    for (String m : arg("merchants", "A1/11111111000111:5.00,B2/22222222000122:5.00").split(",")) {
                        Merchant merchant = new Merchant();
                        merchant.setAffiliator(m.split("/")[0]);
                        merchant.setDocument(m.split("/")[1].split(":")[0]);
                        merchant.setAmount(Double.parseDouble(m.split(":")[1]));
                        merchants.add(merchant);
                    }
                    app.split.setMerchantsToSplit(merchants);
                    main = app.run(MainMethodsEnum.START_SPLIT_TRANSACTION, b -> {});
                    break;
                case "delete":
                    // Runs outside app.run, so main stays null and printStored below shows only
                    // the persisted data, which lets the effect of deleteUserInformation be seen.
                    new TransactionBuilder(app.context).withInitialDataInfo(app.info).build().deleteUserInformation(app.context);
                    app.log.add("deleteUserInformation done");
                    break;
                default:
                    // An unknown operation aborts the loop and fails the test; the operations
                    // before it have already run and printed.
                    throw new IllegalArgumentException("unknown operation " + op);
            }
            app.log.forEach(line -> System.out.println("  " + line));
            printStored(app, main);
        }
        PaymentApp.gateway().getSales().forEach(s -> System.out.println("gateway sale: " + s));
    }

    private void printStored(PaymentApp app, TransactionMain main) {
        // Each store is read again from app.context after every operation, so the output shows
        // what the operation persisted rather than what it returned.
        UserResponse user = new UserSource(app.context).getUserResponse();
        System.out.println("  stored user: logical number " + user.getTerminalLogicalNumber() + ", serial "
                + user.getTerminalSerialNumber() + ", tables loaded on " + user.getDateTableLoad()
                + ", timestamp " + user.getTimeStamp() + ", trading name " + user.getTradingName());
        Response.ResponseTableLoad.EstablishmentLoad establishment = new EstablishmentSource(app.context).load();
        System.out.println("  stored establishment: " + (establishment == null ? "none" : establishment.tradingName)
                + "; public key version " + new PublicKeySource(app.context).load().version);
        TableSourceXml tables = new TableSourceXml(app.context);
        // The XML sources are opened before reading and closed afterwards, the same pairing used
        // for products and transactions below.
        tables.open();
        System.out.println("  stored tables: " + tables.getAidTables().size() + " AID, "
                + tables.getCapkTables().size() + " CAPK; pinpad holds " + app.pinpad.getTables().size()
                + " tables, stamp " + app.pinpad.getTableTimestamp());
        tables.close();
        ProductsSourceXml products = new ProductsSourceXml(app.context);
        products.open();
        for (Product p : products.getProducts()) {
            System.out.println("  stored product: " + p.getId() + " " + p.getLabelName() + " (" + p.getAcquirer()
                    + ", " + p.type + ")");
        }
        products.close();
        TransactionSource transactions = new TransactionSource(app.context);
        transactions.open();
        for (TransactionResponse t : transactions.getAllTransactions()) {
            System.out.println("  stored transaction: tid " + t.getTransactionId() + " " + t.getAmmount() + " "
                    + t.getCardBrand() + " auth " + t.getAuthCode() + " status " + t.getStatus());
        }
        transactions.close();
        // The delete operation, or any run that gave no controller, stops here after the stored
        // data has been printed.
        if (main == null) return;
        // A response without a transaction id is skipped, so only responses carrying one are
        // printed.
        if (main.getTransactionResponse() != null && main.getTransactionResponse().getTransactionId() != null) {
            TransactionResponse t = main.getTransactionResponse();
            System.out.println("  transaction response: tid " + t.getTransactionId() + ", amount " + t.getAmmount()
                    + ", brand " + t.getCardBrand() + ", authorization " + t.getAuthCode());
        }
        if (main.getReceipts() != null) {
            main.getReceipts().receipts.forEach(r -> r.getLabels().forEach(l ->
                    System.out.println("  receipt label: " + l.getValue())));
        }
        if (main.getCancellationResponse() != null) {
            System.out.println("  cancellation: tid " + main.getCancellationResponse().getTransactionId() + ", amount "
                    + main.getCancellationResponse().getAmmount() + ", on "
                    + main.getCancellationResponse().getDateOfCancellation());
        }
        if (main.getValidateCardResult() != null) {
            System.out.println("  validated card: " + main.getValidateCardResult().getPan());
        }
    }
}
