/*
 * Keeps the products of a table load in SQLite through DataBaseHelperXml: one row per product in
 * TABLE_PRODUCT, plus child rows in TABLE_BIN, TABLE_SERVICES and TABLE_PLAN that point back to
 * the product's row id. insertProducts writes each parent row and then its children. toProduct
 * rebuilds a Product from its row and queries the three child tables with the same id, so reading
 * needs the database open as well. open() must come before any insert, query or delete, because
 * until then database is null. The getProductBy and has methods never touch the database and
 * return new lists, so their results can be chained.
 */
package br.com.midenor.easypayment.data.DAO.products;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.simpleframework.xml.core.Persister;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import br.com.midenor.easypayment.acquirers.pagseguro.PagSeguroData;
import br.com.midenor.easypayment.data.DAO.helper.DataBaseHelperXml;
import br.com.midenor.easypayment.data.domain.request.Plan;
import br.com.midenor.easypayment.data.domain.response.server.Product;
import br.com.midenor.easypayment.enummeration.TypeOfTransactionEnum;
import br.com.midenor.easypayment.util.CLog;

import static br.com.midenor.easypayment.data.DAO.helper.DataBaseHelperXml.*;

/**
 * The products of the last table load, with their bin ranges, services and plans, in
 * transactionDataXml. open() must be called before the methods that touch the database; the
 * getProductBy and has methods only filter the list they are given.
 */
public class ProductsSourceXml {

    private final DataBaseHelperXml dbHelper;
    /**
     * Null until open() is called; every insert, query and delete goes through this field.
     */
    private SQLiteDatabase database;

    public ProductsSourceXml(Context context) {
        dbHelper = new DataBaseHelperXml(context);
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closes the helper and with it the database it handed out, so open() must be called again
     * before further use.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Each product gets its row id as productIdAutoIncrement.
     */
    public void insertProducts(List<Product> products) {
        // Products are written one at a time. If insertOrThrow throws, the loop stops and the rows
        // already written remain.
        for (Product product : products) {
            long id = database.insertOrThrow(TABLE_PRODUCT, null, toValues(product));
            // The SQLite row id is cast to int and written back onto the caller's Product, so the
            // in-memory objects carry the same key that the child rows and getProductById use.
            product.setProductIdAutoIncrement((int) id);
            // Bin ranges and services are iterated without a null check, so both lists must be
            // non-null. Plans are checked below.
            for (Product.Range range : product.getBinRanges()) {
                ContentValues bin = new ContentValues();
                bin.put(COLUMN_BIN_START, range.getStart());
                bin.put(COLUMN_BIN_END, range.getEnd());
                // Each child row is tied to the parent by the row id, not by product.getId().
                // toProduct looks the children up by this key.
                bin.put(COLUMN_BIN_PRODUCT_ID, id);
                database.insertOrThrow(TABLE_BIN, null, bin);
            }
            for (Product.TransactionServiceEnum service : product.getServices().getServices()) {
                ContentValues row = new ContentValues();
                // Services are stored as text, and serviceName keeps that text in the form
                // Services reads back.
                row.put(COLUMN_SERVICES_NAME, serviceName(service));
                row.put(COLUMN_SERVICES_PRODUCT_ID, id);
                database.insertOrThrow(TABLE_SERVICES, null, row);
            }
            // When the product has no plans, no plan rows are written, and toProduct later gives
            // it none.
            if (product.getPlans() != null) {
                for (Plan plan : product.getPlans()) {
                    ContentValues row = new ContentValues();
                    // MDR and anticipation percent are stored as text. For example, 1.5 becomes
                    // "1.5", and toProduct turns it back into 1.5 with Double.valueOf.
                    row.put(COLUMN_PLAN_MDR, String.valueOf(plan.getMdr()));
                    row.put(COLUMN_PLAN_ANTECIPT_PERCENT, String.valueOf(plan.getAntecipPercent()));
                    row.put(COLUMN_PLAN_RATE, plan.getRate());
                    row.put(COLUMN_PLAN_MIN, plan.getMin());
                    row.put(COLUMN_PLAN_MAX, plan.getMax());
                    row.put(COLUMN_PLAN_PRODUCT_ID, id);
                    database.insertOrThrow(TABLE_PLAN, null, row);
                }
            }
        }
    }

    public List<Product> getProducts() {
        return query(null, null);
    }

    /**
     * The stored product with that row id, or null.
     */
    public Product getProductById(Integer id) {
        // String.valueOf turns a null id into "null", which matches no row id, so the method
        // returns null for it.
        List<Product> found = query(COLUMN_PRODUCT_ID_AUTO_INCREMENT + " = ?", new String[]{String.valueOf(id)});
        return found.isEmpty() ? null : found.get(0);
    }

    private List<Product> query(String selection, String[] selectionArgs) {
        List<Product> products = new ArrayList<>();
        // Rows come back ordered by row id. Each product read here runs three more child queries
        // inside toProduct.
        Cursor cursor = database.query(TABLE_PRODUCT, null, selection, selectionArgs, null, null, COLUMN_PRODUCT_ID_AUTO_INCREMENT);
        while (cursor.moveToNext()) {
            products.add(toProduct(cursor));
        }
        cursor.close();
        return products;
    }

    /**
     * Empties all four tables: the child tables first, then the products.
     */
    public void deleteProducts() {
        database.delete(TABLE_BIN, null, null);
        database.delete(TABLE_SERVICES, null, null);
        database.delete(TABLE_PLAN, null, null);
        database.delete(TABLE_PRODUCT, null, null);
    }

    /**
     * Does exactly the same as deleteProducts.
     */
    public void deleteAllTables() {
        deleteProducts();
    }

    /**
     * Each filter keeps the input order and leaves the given list unchanged. For example,
     * getProductByAllowChip(true, getProductByRange(pan, all)) narrows the list in two steps.
     */
    public List<Product> getProductByAllowChip(boolean allow, List<Product> products) {
        return filter(products, product -> product.isAllowChip() == allow);
    }

    public List<Product> getProductByAllowStripe(boolean allow, List<Product> products) {
        return filter(products, product -> product.isAllowStripe() == allow);
    }

    public List<Product> getProductByAllowTyped(boolean allow, List<Product> products) {
        return filter(products, product -> product.isAllowTyped() == allow);
    }

    public List<Product> getProductByFallBackStripe(boolean allow, List<Product> products) {
        return filter(products, product -> product.isFallbackStripe() == allow);
    }

    public List<Product> getProductByFallBackTyped(boolean allow, List<Product> products) {
        return filter(products, product -> product.isFallbackTyped() == allow);
    }

    /**
     * Products whose bin ranges hold the PAN.
     */
    public List<Product> getProductByRange(String pan, List<Product> products) {
        return filter(products, product -> product.isInRange(pan));
    }

    /**
     * Products of the application the chip selected (e.g. "01" credit, "02" debit); a card without
     * one (a stripe) keeps them all.
     */
    public List<Product> getProductByApplication(String application, List<Product> products) {
        // When application is null, the very list that was passed in is returned, not a copy.
        if (application == null) return products;
        // A product whose application is null never matches a non-null application.
        return filter(products, product -> application.equals(product.getApplication()));
    }

    public boolean hasDebitProduct(List<Product> products) {
        // True when at least one product in the list is of type DEBIT. An empty list gives false.
        return !filter(products, product -> product.getType() == TypeOfTransactionEnum.DEBIT).isEmpty();
    }

    public boolean hasCreditProduct(List<Product> products) {
        return !filter(products, product -> product.getType() == TypeOfTransactionEnum.CREDIT).isEmpty();
    }

    private static List<Product> filter(List<Product> products, Predicate<Product> keep) {
        List<Product> result = new ArrayList<>();
        for (Product product : products) if (keep.test(product)) result.add(product);
        return result;
    }

    /**
     * Flags go in as ints through the *Int getters, except terminal risk management, which is
     * stored as the text "true" or "false".
     */
    private ContentValues toValues(Product product) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PRODUCT_ID, String.valueOf(product.getId()));
        values.put(COLUMN_PRODUCT_LABEL_NAME, product.getLabelName());
        values.put(COLUMN_PRODUCT_ACQUIRER, product.getAcquirer());
        values.put(COLUMN_PRODUCT_TYPE, product.type);
        values.put(COLUMN_PRODUCT_WORKING_KEY, product.getWorkingKey());
        values.put(COLUMN_PRODUCT_ENCRYPT_MODE, product.getEncryptMode());
        values.put(COLUMN_PRODUCT_INDEX_OF_CYPHER, product.getIndexOfCipher());
        values.put(COLUMN_PRODUCT_TERMINAL_FLOOR_LIMIT, product.getTerminalFloorLimit());
        values.put(COLUMN_PRODUCT_TERMINAL_PERCENTAGE, product.getTerminalPercentage());
        values.put(COLUMN_PRODUCT_THRESHOLD_VALUE, product.getThresholdValue());
        values.put(COLUMN_PRODUCT_TERMINAL_RISK_MANAGEMENT, String.valueOf(product.isTerminalRiskManagement()));
        values.put(COLUMN_PRODUCT_MAXIMUM_PERCENT, product.getMaximumTargetPercent());
        values.put(COLUMN_PRODUCT_AID, product.getApplication());
        values.put(COLUMN_PRODUCT_CVC2_STRIPE, product.isStripeRequestCvvInt());
        values.put(COLUMN_PRODUCT_FALLBACK_STRIPE, product.isFallbackStripeInt());
        values.put(COLUMN_PRODUCT_FALLBACK_TYPED, product.isFallbackTypedInt());
        values.put(COLUMN_PRODUCT_LAST_DIGITS_STRIPE, product.isStripeRequestLastDigitsInt());
        values.put(COLUMN_PRODUCT_NEED_ENCRYPT_PAN, product.isNeedEncryptPanInt());
        values.put(COLUMN_PRODUCT_PIN_STRIPE, product.isStripeRequestPinInt());
        values.put(COLUMN_PRODUCT_ALLOW_CHIP, product.isAllowChipInt());
        values.put(COLUMN_PRODUCT_ALLOW_NULL_CVC2, product.isAllowNullCvvInt());
        values.put(COLUMN_PRODUCT_ALLOW_STRIPE, product.isAllowStripeInt());
        // A null PAN working key or PAN encrypt mode is stored as an empty string, so it reads
        // back as "" rather than null.
        values.put(COLUMN_PRODUCT_WORKING_KEY_PAN, orEmpty(product.getWorkingKeyPan()));
        values.put(COLUMN_PRODUCT_ENCRYPT_MODE_PAN, orEmpty(product.getEncryptModePan()));
        values.put(COLUMN_PRODUCT_TAGS_EMV_GOC, product.getTagsEmvGOC());
        values.put(COLUMN_PRODUCT_TAGS_EMV_FNC, product.getTagsEmvFNC());
        values.put(COLUMN_PRODUCT_MIN_INSTALMENTS, product.getInstalmentsRangeMin());
        values.put(COLUMN_PRODUCT_MAX_INSTALMENTS, product.getInstalmentsRangeMax());
        // The amount ranges arrive as text and are stored as numbers. For example, "10.50" becomes
        // 10.5. A null or non-numeric value throws here, and the product is then not inserted. The
        // maximum instalment amount comes from getParcelParcelMaxOk, not from the end of
        // amountInstallmentRange.
        values.put(COLUMN_PRODUCT_MIN_AMOUNT, Double.parseDouble(product.amountRange.range.getStart()));
        values.put(COLUMN_PRODUCT_MAX_AMOUNT, Double.parseDouble(product.amountRange.range.getEnd()));
        values.put(COLUMN_PRODUCT_MIN_INSTALMENTS_AMOUNT, Double.parseDouble(product.amountInstallmentRange.range.getStart()));
        values.put(COLUMN_PRODUCT_MAX_INSTALMENTS_AMOUNT, Double.parseDouble(product.getParcelParcelMaxOk()));
        values.put(COLUMN_PRODUCT_ALLOW_TYPED, product.isAllowTypedInt());
        values.put(COLUMN_PRODUCT_CARD_BRAND, product.getCardBrand());
        // PagSeguro data is kept as its Simple XML serialisation in a single column. If writing it
        // fails, the error is logged and the column is left unset, while the product row is still
        // stored.
        if (product.pagSeguroData != null) {
            try {
                StringWriter xml = new StringWriter();
                new Persister().write(product.pagSeguroData, xml);
                values.put(COLUMN_PRODUCT_PAGSEGURO, xml.toString());
            } catch (Exception e) {
                CLog.e("PagSeguro data not stored: " + e.getMessage());
            }
        }
        return values;
    }

    private Product toProduct(Cursor cursor) {
        Product product = new Product();
        // Columns are found by name with getColumnIndexOrThrow, so a column missing from the table
        // throws IllegalArgumentException.
        int id = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_PRODUCT_ID_AUTO_INCREMENT));
        product.setProductIdAutoIncrement(id);
        // The product id was stored as text by toValues and is parsed back into an int here.
        product.setId(Integer.parseInt(text(cursor, COLUMN_PRODUCT_ID)));
        product.setLabelName(text(cursor, COLUMN_PRODUCT_LABEL_NAME));
        product.setAcquirer(text(cursor, COLUMN_PRODUCT_ACQUIRER));
        product.setType(text(cursor, COLUMN_PRODUCT_TYPE));
        product.setWorkingKey(text(cursor, COLUMN_PRODUCT_WORKING_KEY));
        product.setEncryptMode(text(cursor, COLUMN_PRODUCT_ENCRYPT_MODE));
        product.setIndexOfCipher(text(cursor, COLUMN_PRODUCT_INDEX_OF_CYPHER));
        product.setTerminalFloorLimit(text(cursor, COLUMN_PRODUCT_TERMINAL_FLOOR_LIMIT));
        product.setTerminalPercentage(text(cursor, COLUMN_PRODUCT_TERMINAL_PERCENTAGE));
        product.setThresholdValue(text(cursor, COLUMN_PRODUCT_THRESHOLD_VALUE));
        // Receives the "true" or "false" text written by toValues.
        product.setTerminalRiskManagement(text(cursor, COLUMN_PRODUCT_TERMINAL_RISK_MANAGEMENT));
        product.setMaximumTargetPercent(text(cursor, COLUMN_PRODUCT_MAXIMUM_PERCENT));
        product.setApplication(text(cursor, COLUMN_PRODUCT_AID));
        product.setStripeRequestCvv(number(cursor, COLUMN_PRODUCT_CVC2_STRIPE));
        product.setFallbackStripe(number(cursor, COLUMN_PRODUCT_FALLBACK_STRIPE));
        product.setFallbackTyped(number(cursor, COLUMN_PRODUCT_FALLBACK_TYPED));
        product.setStripeRequestLastDigits(number(cursor, COLUMN_PRODUCT_LAST_DIGITS_STRIPE));
        product.setNeedEncryptPan(number(cursor, COLUMN_PRODUCT_NEED_ENCRYPT_PAN));
        product.setStripeRequestPin(number(cursor, COLUMN_PRODUCT_PIN_STRIPE));
        product.setAllowChip(number(cursor, COLUMN_PRODUCT_ALLOW_CHIP));
        product.setAllowNullCvv(number(cursor, COLUMN_PRODUCT_ALLOW_NULL_CVC2));
        product.setAllowStripeInt(number(cursor, COLUMN_PRODUCT_ALLOW_STRIPE));
        product.setWorkingKeyPan(text(cursor, COLUMN_PRODUCT_WORKING_KEY_PAN));
        product.setEncryptModePan(text(cursor, COLUMN_PRODUCT_ENCRYPT_MODE_PAN));
        product.setTagsEmvGOC(text(cursor, COLUMN_PRODUCT_TAGS_EMV_GOC));
        product.setTagsEmvFNC(text(cursor, COLUMN_PRODUCT_TAGS_EMV_FNC));
        product.setInstalmentsRangeMin(number(cursor, COLUMN_PRODUCT_MIN_INSTALMENTS));
        product.setInstalmentsRangeMax(number(cursor, COLUMN_PRODUCT_MAX_INSTALMENTS));
        product.setAmountRangeMin(amount(cursor, COLUMN_PRODUCT_MIN_AMOUNT));
        product.setAmountRangeMax(amount(cursor, COLUMN_PRODUCT_MAX_AMOUNT));
        product.setAmountParcelRangeMin(amount(cursor, COLUMN_PRODUCT_MIN_INSTALMENTS_AMOUNT));
        product.setAmountParcelRangeMax(amount(cursor, COLUMN_PRODUCT_MAX_INSTALMENTS_AMOUNT));
        product.setAllowTyped(number(cursor, COLUMN_PRODUCT_ALLOW_TYPED));
        product.setCardBrand(text(cursor, COLUMN_PRODUCT_CARD_BRAND));
        // Null when toValues stored no PagSeguro XML. In that case the product is returned without
        // PagSeguro data.
        String pagSeguro = text(cursor, COLUMN_PRODUCT_PAGSEGURO);
        if (pagSeguro != null) {
            try {
                // If the stored XML cannot be read, the error is logged and the rest of the
                // product is still returned.
                product.setPagSeguroData(new Persister().read(PagSeguroData.class, pagSeguro));
            } catch (Exception e) {
                CLog.e("PagSeguro data not read: " + e.getMessage());
            }
        }
        // The row id from the product table is the key under which insertProducts wrote the bin,
        // service and plan rows.
        String[] byProduct = {String.valueOf(id)};
        Cursor bins = database.query(TABLE_BIN, null, COLUMN_BIN_PRODUCT_ID + " = ?", byProduct, null, null, null);
        while (bins.moveToNext()) {
            Product.Range range = new Product.Range();
            range.setStart(text(bins, COLUMN_BIN_START));
            range.setEnd(text(bins, COLUMN_BIN_END));
            product.addRange(range);
        }
        bins.close();
        Cursor services = database.query(TABLE_SERVICES, null, COLUMN_SERVICES_PRODUCT_ID + " = ?", byProduct, null, null, null);
        while (services.moveToNext()) {
            product.getServices().addService(text(services, COLUMN_SERVICES_NAME));
        }
        services.close();
        Cursor plans = database.query(TABLE_PLAN, null, COLUMN_PLAN_PRODUCT_ID + " = ?", byProduct, null, null, null);
        while (plans.moveToNext()) {
            Plan plan = new Plan();
            // The text written by insertProducts is parsed back into a Double. A null value here
            // would throw.
            plan.setMdr(Double.valueOf(text(plans, COLUMN_PLAN_MDR)));
            plan.setAntecipPercent(Double.valueOf(text(plans, COLUMN_PLAN_ANTECIPT_PERCENT)));
            plan.setRate(number(plans, COLUMN_PLAN_RATE));
            plan.setMin(number(plans, COLUMN_PLAN_MIN));
            plan.setMax(number(plans, COLUMN_PLAN_MAX));
            product.addPlan(plan);
        }
        plans.close();
        return product;
    }

    /**
     * The text the product XML gives the service, so that Services reads it back the same.
     */
    private static String serviceName(Product.TransactionServiceEnum service) {
        // Three services have explicit text. Any other constant is stored under its enum name.
        switch (service) {
            case TRANSACTION:
                return "Transaction";
            case TYPED:
                return "Typed";
            case PRIVATE_LABEL:
                return "Private_label";
            default:
                return service.name();
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Reads the column as an int, which is how the boolean flags, instalment counts and plan rate,
     * min and max were stored.
     */
    private static int number(Cursor cursor, String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * Amounts come back with two decimals, as the gateway gives them ("0" stays "0": no limit).
     */
    private static String amount(Cursor cursor, String column) {
        // For example, 10.5 becomes "10.50" and 1234.567 becomes "1234.57". Locale.US keeps the
        // decimal point a "." whatever the device locale is. Zero is returned as "0", not "0.00".
        double value = cursor.getDouble(cursor.getColumnIndexOrThrow(column));
        return value == 0 ? "0" : String.format(Locale.US, "%.2f", value);
    }
}
