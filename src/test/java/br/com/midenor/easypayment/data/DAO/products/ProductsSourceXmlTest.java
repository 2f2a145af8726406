/*
 * Checks the product store. Products are parsed from XML with the Simple XML Persister, inserted
 * through ProductsSourceXml, read back and compared, then filtered by type, chip permission, BIN
 * range and application, and finally deleted. A second test stores a product, drops the tables
 * through DataBaseHelperXml and stores it again on a fresh source. The third test checks how
 * Product and TransactionResponse convert the encryption mode and type, and that sorting picks the
 * same first product whatever the starting order. Each test opens its source before use and closes
 * it at the end.
 */
package br.com.midenor.easypayment.data.DAO.products;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simpleframework.xml.core.Persister;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import br.com.midenor.easypayment.data.DAO.helper.DataBaseHelperXml;
import br.com.midenor.easypayment.data.domain.request.GetDataCardInfo;
import br.com.midenor.easypayment.data.domain.request.TransactionDataInfo;
import br.com.midenor.easypayment.data.domain.response.server.Product;
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse;
import br.com.midenor.easypayment.enummeration.TypeOfTransactionEnum;

@RunWith(RobolectricTestRunner.class)
public class ProductsSourceXmlTest {

    /**
     * One complete credit product. The tests derive other products from it with String.replace, so
     * the substrings "credit", ">7<", ">01<" and "DUKPT_3DES" must each keep appearing only where
     * they do now: the type attribute, productId, application and encryptMode. The upper-case
     * CREDITO label is untouched by the case-sensitive replace.
     */
    private static final String CREDIT = "<product type=\"credit\"><productId>7</productId><labelName>CREDITO</labelName>"
            + "<acquirer>GENERAL</acquirer><workingKey>00112233445566778899AABBCCDDEEFF</workingKey><application>01</application>"
            + "<encryptMode>DUKPT_3DES</encryptMode><indexOfCipher>16</indexOfCipher><terminalFloorLimit>00000000</terminalFloorLimit>"
            + "<terminalPercentage>20</terminalPercentage><thresholdValue>000003E8</thresholdValue>"
            + "<terminalRiskManagement>true</terminalRiskManagement><maximumTargetPercent>80</maximumTargetPercent>"
            + "<allowChip>true</allowChip><allowStripe>true</allowStripe><tagsEmvGOC>9F02</tagsEmvGOC><tagsEmvFNC>95</tagsEmvFNC>"
            + "<binRange><range min=\"4\" max=\"4\"/><range min=\"5100\" max=\"5199\"/></binRange>"
            + "<amountRange><range min=\"1.00\" max=\"0\"/></amountRange>"
            + "<amountInstallmentRange><range min=\"10.00\" max=\"0\"/></amountInstallmentRange>"
            + "<installmentRange><range min=\"2\" max=\"12\"/></installmentRange>"
            + "<plans><plan min=\"2\" max=\"3\"><rate>1</rate><mdr>2.0</mdr><antecipPercent>3.0</antecipPercent></plan></plans>"
            + "<services><service>Transaction</service></services><cardBrand>visa</cardBrand>"
            + "<PagSeguroData><workingKeys><workingKey keyId=\"K1\" challenge=\"0A0B\">0123456789ABCDEF0123456789ABCDEF</workingKey>"
            + "</workingKeys><needPinStripe>ALWAYS</needPinStripe></PagSeguroData></product>";

    /**
     * Builds a new Persister on each call, so every parse gives a separate Product instance. The
     * checks below therefore compare with equals, not identity.
     */
    private Product parse(String xml) throws Exception {
        return new Persister().read(Product.class, xml);
    }

    @Test
    public void storedProductsReadBackEqualWithRangesPlansAndWorkingKeys() throws Exception {
        // The Robolectric application context backs the store, and open must come before any
        // insert or query.
        ProductsSourceXml source = new ProductsSourceXml(RuntimeEnvironment.getApplication());
        source.open();
        // The second product is the credit XML turned into a debit with productId 8 and
        // application 02, so the two differ in type, id and application.
        source.insertProducts(Arrays.asList(parse(CREDIT),
                parse(CREDIT.replace("credit", "debit").replace(">7<", ">8<").replace(">01<", ">02<"))));

        // The checks below rely on the credit product coming back at index 0, which the equals
        // assertion pins down.
        List<Product> stored = source.getProducts();
        assertEquals(2, stored.size());
        Product credit = stored.get(0);
        // This is a round trip: the stored credit product must equal a newly parsed copy, and a
        // lookup by its auto-increment id must return an equal product.
        assertTrue(parse(CREDIT).equals(credit));
        assertTrue(credit.equals(source.getProductById(credit.getProductIdAutoIncrement())));
        assertEquals("visa", credit.getCardBrand());
        // Nested parts must survive storage as well as the top-level fields: both BIN ranges, the
        // plan's max of 3 and the working key id K1.
        assertEquals(2, credit.getBinRanges().size());
        assertEquals(Integer.valueOf(3), credit.getPlans().get(0).getMax());
        assertEquals("K1", credit.pagSeguroData.getWorkingKeys().getList().get(0).getKeyId());
        // Amounts keep two decimals and "no limit" stays "0", as the ranges are compared by them.
        assertTrue(credit.isInInstalmentAmount(new TransactionDataInfo("3000").getAmmount()));
        // With 4 instalments, the same amount no longer satisfies the instalment amount range
        // whose min is 10.00, so the check depends on the instalment count and not only on the
        // total.
        credit.setInstalments("4");
        assertFalse(credit.isInInstalmentAmount(new TransactionDataInfo("3000").getAmmount()));

        // One credit and one debit product are stored, so both type checks hold on the same list.
        assertTrue(source.hasDebitProduct(stored) && source.hasCreditProduct(stored));
        // The filters chain from the inside out: chip-allowed products, then those whose BIN range
        // covers the PAN 5123450000000000, whose prefix 5123 lies in 5100 to 5199, then
        // application 01. Only the credit product survives the last step, because the debit copy
        // has application 02.
        assertEquals(Arrays.asList(credit), source.getProductByApplication("01",
                source.getProductByRange("5123450000000000", source.getProductByAllowChip(true, stored))));
        // A PAN starting with 6011 is outside both the range 4 to 4 and the range 5100 to 5199, so
        // no product matches.
        assertEquals(0, source.getProductByRange("6011000000000000", stored).size());

        // The read after deleteProducts runs while the source is still open, so it sees the
        // emptied table.
        source.deleteProducts();
        assertEquals(0, source.getProducts().size());
        source.close();
    }

    @Test
    public void productsStoredAgainAfterTheTablesAreDroppedKeepOnlyTheirOwnPlans() throws Exception {
        // The sequence is store, close, drop the tables with a separate helper, then store again
        // on a new source. A single plan after the second insert shows that plans from before the
        // drop do not attach to the reinserted product.
        ProductsSourceXml source = new ProductsSourceXml(RuntimeEnvironment.getApplication());
        source.open();
        source.insertProducts(Arrays.asList(parse(CREDIT)));
        source.close();
        new DataBaseHelperXml(RuntimeEnvironment.getApplication()).dropTables();
        source = new ProductsSourceXml(RuntimeEnvironment.getApplication());
        source.open();
        source.insertProducts(Arrays.asList(parse(CREDIT)));
        assertEquals(1, source.getProducts().get(0).getPlans().size());
        source.close();
    }

    @Test
    public void aProductKeepsItsTypeAndModeAndSortsTheSameFromAnyOrder() throws Exception {
        // Two products from the same XML: one with its encryption mode name swapped, one turned
        // into a debit.
        Product credit = parse(CREDIT.replace("DUKPT_3DES", "MASTER_KEY_WORKING_DES")), debit = parse(CREDIT.replace("credit", "debit"));
        assertEquals(GetDataCardInfo.ModeOfCriptografy.MASTER_KEY_WORKING_DES, credit.getEncryptModeConverted());
        TransactionResponse sale = new TransactionResponse();
        sale.setModeOfEncrypt("MASTER_KEY_WORKING_DES");
        // The sale response converts the same mode name to the PAN code "0".
        assertEquals("0", sale.getEncryptModePanConverted());
        credit.setType(TypeOfTransactionEnum.PRIVATE_LABEL);
        assertEquals(TypeOfTransactionEnum.PRIVATE_LABEL, credit.getType());

        // Two lists hold the same products in opposite order. assertSame after sorting shows that
        // compareTo puts the same instance first whichever order the input had.
        List<Product> one = new ArrayList<>(Arrays.asList(credit, debit)), other = new ArrayList<>(Arrays.asList(debit, credit));
        Collections.sort(one);
        Collections.sort(other);
        assertSame(one.get(0), other.get(0));
    }
}
