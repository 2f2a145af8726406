/*
 * Models the XML replies a payment server returns, as classes the Simple XML framework fills in. A
 * base class carries the numeric code attribute, an error text and display lines. Each nested
 * subclass adds the elements of one reply kind: initialization, table load, transaction,
 * cancellation or confirmation. Table-load replies nest products, establishment data, acquirer
 * tables and a key. Transaction and cancellation replies share ReceiptContent, whose
 * replaceElements fills receipt placeholders from an amount and a UserResponse after parsing.
 */
package br.com.midenor.easypayment.data.domain.response;

import br.com.midenor.easypayment.data.domain.request.Table;
import br.com.midenor.easypayment.data.domain.response.server.Product;
import br.com.midenor.easypayment.data.domain.response.server.PublicKey;
import br.org.caldanex.wintecfunctions.domain.Label;
import br.org.caldanex.wintecfunctions.domain.Receipt;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

public class Response {

    /**
     * Simple XML treats attributes as required by default, so a reply root without a code
     * attribute cannot be parsed into any of the subclasses.
     */
    @Attribute(name = "code")
    public int code = 0;

    @Element(name = "error", required = false)
    public String error = "";

    /**
     * Preassigned so callers get a non-null Display when the reply has no display element, though
     * Display.lines is still null in that case.
     */
    @Element(name = "display", required = false)
    public Display display = new Display();

    public Response() {
    }

    @Root(name = "display")
    public static class Display {
        /**
         * Each entry element sits directly under display, with no wrapping list element. With no
         * entries the list stays null.
         */
        @ElementList(entry = "kxorro", inline = true, required = false)
        public List<String> lines;

    }

    /**
     * With strict = false, elements this class does not declare are skipped instead of causing a
     * parse error.
     */
    @Root(name = "response", strict = false)
    public static class ResponseInitialization extends Response {

        /**
         * This element lacks required = false, so an initialization reply without codBranch fails
         * to parse.
         */
        @Element
        public String codBranch;
        @Element(required = false)
        public String customer;
        @Element(required = false)
        public String logicalNumber;
    }

    @Root(name = "response", strict = false)
    public static class ResponseTableLoad extends Response {

        @Element(required = false)
        public String timestamp;

        /**
         * Each section below starts as an empty object, so a reply that omits a section leaves an
         * empty, non-null value for callers.
         */
        @Element(required = false)
        public ProductLoad productLoad = new ProductLoad();
        @Element(name = "establishmentLoad", required = false)
        public EstablishmentLoad establishmentLoad = new EstablishmentLoad();
        @Element(required = false)
        public TableLoad tableLoad = new TableLoad();
        @Element(name = "keyLoad", required = false)
        public PublicKey publicKey = new PublicKey();

        public static class ProductLoad {
            @ElementList(inline = true, required = false, type = Product.class)
            public List<Product> products = new ArrayList<>();
        }

        @Root(name = "establishmentLoad", strict = false)
        public static class EstablishmentLoad {

            @Element(name = "tradingName", required = false)
            public String tradingName;
            @Element(name = "document", required = false)
            public String document;
            @Element(name = "address", required = false)
            public Address address;
            @Element(name = "telephone", required = false)
            public String telephone;

            /**
             * A Boolean wrapper defaulting to false, so an absent allowSplit reads as false rather
             * than null.
             */
            @Element(name = "allowSplit", required = false)
            public Boolean allowSplit = false;

        }

        @Root(name = "address", strict = false)
        public static class Address {
            @Element(name = "street", required = false)
            public String street;
            @Element(name = "number", required = false)
            public String number;
            @Element(name = "neighbourhood", required = false)
            public String neighbourhood;
            @Element(name = "complement", required = false)
            public String complement;
            @Element(name = "city", required = false)
            public String city;
            @Element(name = "state", required = false)
            public String state;
            @Element(name = "country", required = false)
            public String country;
        }

        @Element
        public static class TableLoad {
            /**
             * Each acquirer element sits directly inside tableLoad. If none are present, the list
             * stays empty.
             */
            @ElementList(inline = true, required = false)
            public List<Acquirer> acquirer = new ArrayList<>();

            @Root(name = "acquirer", strict = false)
            public static class Acquirer {

                @Attribute(required = false)
                public String name = "";

                @Element(name = "AIDS", required = false)
                public AIDS aids = new AIDS();

                @Element(name = "CAPKS", required = false)
                public CAPKS capks = new CAPKS();

                /**
                 * AIDS and CAPKS have the same shape: a version string, an update flag that reads
                 * false when absent, and inline table entries parsed as Table.
                 */
                @Root(name = "AIDS", strict = false)
                public static class AIDS {

                    @Attribute(required = false)
                    public String version;
                    @Attribute(required = false)
                    public boolean update = false;

                    @ElementList(entry = "table", inline = true, required = false, type = Table.class)
                    public List<Table> tables = new ArrayList<>();
                }

                @Root(name = "CAPKS", strict = false)
                public static class CAPKS {

                    @Attribute(required = false)
                    public String version;
                    @Attribute(required = false)
                    public boolean update = false;

                    @ElementList(entry = "table", inline = true, required = false, type = Table.class)
                    public List<Table> tables = new ArrayList<>();
                }
            }
        }


    }

    @Root(name = "response", strict = false)
    public static class ResponseTransaction extends Response {

        public ResponseTransaction() {
        }

        /**
         * Defaults to empty text, unlike most other transaction fields, which stay null when
         * absent.
         */
        @Element(required = false)
        public String cardBrand = "";

        @Element(required = false)
        public String emvCode;
        @Element(required = false)
        public String emvData;
        @Element(required = false)
        public String tid;
        @Element(required = false)
        public String dateTime;
        @Element(required = false)
        public String generalLoadTimestamp = "";
        /**
         * The XML element named receipt maps to AditionalInformation. The separate receipts
         * element below holds the printable receipt list.
         */
        @Element(name = "receipt", required = false)
        public AditionalInformation aditionalInformation;
        @Element(name = "receipts", required = false)
        public ReceiptContent receipts;
        @Element(required = false)
        public String externalId = "";

        @Override
        public String toString() {
            return "ResponseTransaction{" +
                    "cardBrand='" + cardBrand + '\'' +
                    ", emvCode='" + emvCode + '\'' +
                    ", emvData='" + emvData + '\'' +
                    ", tid='" + tid + '\'' +
                    ", dateTime='" + dateTime + '\'' +
                    ", generalLoadTimestamp='" + generalLoadTimestamp + '\'' +
                    ", aditionalInformation=" + aditionalInformation +
                    ", receipts=" + receipts +
                    '}';
        }
    }

    @Root(strict = false)
    public static class ResponseCancellation extends Response {

        public ResponseCancellation() {
        }

        @Element(required = false)
        public String cid;

        @Element(required = false)
        public String dateTime;

        @Element(name = "receipts", required = false)
        public ReceiptContent receipts;

    }

    /**
     * Declares no extra fields, so a confirmation reply carries only code, error and display.
     */
    public static class ResponseConfirmation extends Response {
        public ResponseConfirmation() {
        }

    }

    @Root(name = "receipts", strict = false)
    public static class ReceiptContent {

        /**
         * Receipt entries sit inline. When none are present the list stays null, and
         * replaceElements then cannot iterate it.
         */
        @ElementList(inline = true, name = "receipts", required = false, type = Receipt.class)
        public List<Receipt> receipts;

        @Element(name = "printed", required = false)
        public boolean printed = false;

        public ReceiptContent() {

        }

        /**
         * Rewrites the labels of every receipt in place and returns this for chaining. Each label
         * value first loses every '{', ',' and '}' character and is then matched against
         * placeholder tokens. The trading-name token takes userResponse's trading name, and the
         * four amount tokens take ammount. For example, "{TRANSACTION_FORMATTED_AMOUNT}" becomes
         * "TRANSACTION_FORMATTED_AMOUNT" and then the given amount. A value matching no token
         * keeps its stripped form. receipts and every label value must be non-null.
         */
        public ReceiptContent replaceElements(String ammount, UserResponse userResponse) {

            for (Receipt item : receipts) {
                List<Label> labels = item.getLabels();
                if (labels != null) {
                    for (Label label : labels) {
                        label.setValue(label.getValue().replaceAll("[{,}]", ""));
                        switch (Objects.requireNonNull(label.getValue())) {
                            case "ESTABLISHMENT_TRADING_NAME":
                                label.setValue(userResponse.getTradingName());
                                break;
                            case "CURRENCY TRANSACTION_FORMATTED_AMOUNT":
                                label.setValue(ammount);
                                break;
                            case "TRANSACTION_FORMATTED_AMOUNT":
                                label.setValue(ammount);
                                break;
                            case "CURRENCY TRANSACTION_SELECTED_AMOUNT":
                                label.setValue(ammount);
                                break;
                            case "TRANSACTION_SELECTED_AMOUNT":
                                label.setValue(ammount);
                                break;
                        }
                    }
                }
            }
            return this;
        }
    }
}
