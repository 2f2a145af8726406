/*
 * Tests initialization and product loading: what the SDK stores locally and sends to the pinpad,
 * and how a repeat run behaves. count reads the commands the pinpad has received, and
 * storedProducts reads the products saved locally. Scenarios cover Bluetooth and USB links, an
 * unknown register, an unreachable terminal and deleting the user's data.
 */
package br.com.midenor.easypayment.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;

import br.com.midenor.easypayment.PaymentApp;
import br.com.midenor.easypayment.data.DAO.establishment.EstablishmentSource;
import br.com.midenor.easypayment.data.DAO.key.PublicKeySource;
import br.com.midenor.easypayment.data.DAO.products.ProductsSourceXml;
import br.com.midenor.easypayment.data.DAO.table.TableSourceXml;
import br.com.midenor.easypayment.data.DAO.user.UserSource;
import br.com.midenor.easypayment.data.domain.response.UserResponse;
import br.com.midenor.easypayment.enummeration.MainMethodsEnum;
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;
import br.com.midenor.easypayment.enummeration.TypeOfCommunicationEnum;
import standin.pinpad.PaxPinpad;
import standin.usb.ShadowBulkConnection;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PaxPinpad.DeviceShadow.class, ShadowBulkConnection.class})
public class InitializationTest {

    // A register the gateway accepts; aGatewayErrorCodeEndsInOnFailWithTheGatewaysMessage uses a
    // different one to get an error.
    private static final String REGISTER = "12345678000199";

    // Counts commands with this code across every run of the app, not just the last.
    private static long count(PaymentApp app, String code) {
        return app.pinpad.getCommands().stream().filter(c -> c.code.equals(code)).count();
    }

    // Opens the store, reads the product count and closes it again.
    private static int storedProducts(PaymentApp app) {
        ProductsSourceXml products = new ProductsSourceXml(app.context);
        products.open();
        int size = products.getProducts().size();
        products.close();
        return size;
    }

    @Test
    public void initializationStoresTerminalTablesAndProductsAndASecondRunTheSameDaySkipsTheTables() {
        PaymentApp app = new PaymentApp(TypeOfCommunicationEnum.BLUETOOTH_PAX, REGISTER, null);
        // Nothing is stored before the first initialization.
        assertNull(new EstablishmentSource(app.context).load());
        app.run(MainMethodsEnum.START_INITIALIZATION, b -> {});
        assertNull(app.failure());

        UserResponse user = new UserSource(app.context).getUserResponse();
        // The logical number must equal the one the gateway assigned under the register plus
        // "/53470001".
        assertEquals(PaymentApp.gateway().getLogicalNumbers().get(REGISTER + "/53470001"), user.getTerminalLogicalNumber());
        assertEquals("LOJA EXEMPLO", new EstablishmentSource(app.context).load().tradingName);
        assertFalse(new PublicKeySource(app.context).load().value.isEmpty());
        TableSourceXml tables = new TableSourceXml(app.context);
        tables.open();
        // 4 AID and 2 CAPK tables are stored locally, and 4 + 2 = 6 is the number the pinpad
        // received.
        assertEquals(4, tables.getAidTables().size());
        assertEquals(2, tables.getCapkTables().size());
        tables.close();
        assertEquals(6, app.pinpad.getTables().size());
        // The expected day is formatted as MMdd in info's GMT-3 zone, the same zone the timestamp
        // is written in. Using the JVM's zone could give another day near midnight.
        SimpleDateFormat day = new SimpleDateFormat("MMdd");
        day.setTimeZone(app.info.getTimeZone());
        assertEquals(day.format(new Date()), app.pinpad.getTableTimestamp().substring(0, 4));
        assertEquals(5, storedProducts(app));

        // The second run the same day leaves TLI at one, so tables were not sent again, while OPN
        // counts one per run.
        app.run(MainMethodsEnum.START_INITIALIZATION, b -> {});
        assertNull(app.failure());
        assertEquals(1, count(app, "TLI"));
        assertEquals(2, count(app, "OPN"));
    }

    @Test
    public void overUsbProductsAreLoadedAndTablesAlreadyUpdatedAtTheGatewayAreNotSentAgain() {
        PaymentApp app = new PaymentApp(TypeOfCommunicationEnum.USB_PAX, REGISTER, null);
        app.run(MainMethodsEnum.START_LOAD_PRODUCTS, b -> {});
        assertNull(app.failure());
        assertEquals(5, storedProducts(app));
        assertEquals(6, app.pinpad.getTables().size());

        // A new day: the gateway answers that the stored timestamp is current.
        UserSource users = new UserSource(app.context);
        UserResponse user = users.getUserResponse();
        // A past load date makes the next run check the tables with the gateway again.
        user.setDateTableLoad("2000-01-01");
        users.updateUserResponse(user);
        app.run(MainMethodsEnum.START_LOAD_PRODUCTS, b -> {});
        assertNull(app.failure());
        // TLI still counts one because the gateway reports the stored timestamp as current, yet
        // the stored date is still refreshed.
        assertEquals(1, count(app, "TLI"));
        assertFalse(users.getUserResponse().getDateTableLoad().equals("2000-01-01"));
    }

    @Test
    public void aGatewayErrorCodeEndsInOnFailWithTheGatewaysMessage() {
        // A register the gateway rejects: its message, starting "DOCUMENTO", is both in the
        // failure and on the pinpad, and no tables are sent.
        PaymentApp app = new PaymentApp(TypeOfCommunicationEnum.BLUETOOTH_PAX, "11111111000111", null);
        app.run(MainMethodsEnum.START_INITIALIZATION, b -> {});
        assertNotNull(app.failure());
        assertTrue(app.failure().getErrorDisplay().get(0).startsWith("DOCUMENTO"));
        assertTrue(app.pinpad.getDisplayed().stream().anyMatch(d -> d.startsWith("DOCUMENTO")));
        assertEquals(0, count(app, "TLI"));
    }

    @Test
    public void anUnreachableTerminalFailsToConnect() {
        PaymentApp app = new PaymentApp(TypeOfCommunicationEnum.BLUETOOTH_PAX, REGISTER, null);
        app.pinpad.setReachable(false);
        // run returns null because connect fails before any operation is built.
        assertNull(app.run(MainMethodsEnum.START_INITIALIZATION, b -> {}));
        assertEquals(ServiceErrorEnum.TERMINAL_CONNECTION, app.failure().getError());
    }

    @Test
    public void deleteUserInformationClearsTablesProductsAndTheTerminalRecord() {
        PaymentApp app = new PaymentApp(TypeOfCommunicationEnum.BLUETOOTH_PAX, REGISTER, null);
        TransactionMain main = app.run(MainMethodsEnum.START_INITIALIZATION, b -> {});
        // Called on the TransactionMain left by the initialization run.
        main.deleteUserInformation(app.context);

        assertEquals(0, storedProducts(app));
        TableSourceXml tables = new TableSourceXml(app.context);
        tables.open();
        assertEquals(0, tables.getAidTables().size());
        tables.close();
        UserResponse user = new UserSource(app.context).getUserResponse();
        // The logical number is blanked while the trading name stays.
        assertEquals("", user.getTerminalLogicalNumber());
        assertEquals("LOJA EXEMPLO", user.getTradingName());
    }
}
