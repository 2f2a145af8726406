/*
 * Simple XML annotated classes that describe the XML request documents. The Request base adds a
 * language attribute. Each nested subclass (transaction, receipt, initialization, confirmation,
 * cancellation, table load, split) declares root name "request" and its own child elements. Shared
 * value types such as CardRequest, ModelOfTerminal, Receipt, Cvv and the CardContent group are
 * embedded as child elements, attributes or text. RequestTransaction and RequestTableLoad have
 * inner Builder classes that write straight into the instance they were given and return that same
 * instance from build(). The subclasses marked strict = false let Simple skip unknown elements
 * when it reads XML.
 */
package br.com.midenor.easypayment.data.domain.request;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root
public class Request {

    /**
     * Inherited by every subclass, so each serialized request carries language="pt" unless the
     * public field is reassigned.
     */
    @Attribute
    public String language = "pt";

    /**
     * Serialized as an element whose text is value and whose type attribute defaults to "pinpad".
     */
    @Root
    public static class ModelOfTerminal {

        @Text
        public String value;

        @Attribute
        public String type = "pinpad";
    }


    /**
     * Only amount and the fields below it are written by the Builder. logicalNumber, splitMode and
     * card have no builder method and are set through their public fields.
     */
    @Root(name = "request")
    public static class RequestTransaction extends Request {


        @Element
        public String amount;

        @Element
        public String application;

        @Element
        public String codBranch;

        /**
         * Optional. It starts as an empty string rather than null, so it still has a value unless
         * withKeyVersion passes null.
         */
        @Element(required = false)
        public String keyVersion = "";

        /**
         * This fixed default stays in the document unless withDateTime replaces it.
         */
        @Element
        public String dateTime = "12/08";

        @Element
        public String acquirer = "Stone";

        /**
         * A primitive int can never be null, so it is always present: 0 unless withProductId sets
         * it.
         */
        @Element(required = false)
        public int productId;

        @Element
        public int count;

        @Element
        public String libraryVersion;

        @Element
        public String firmware;

        @Element
        public String terminalMaker;

        /**
         * Pre-built empty card so the required element exists. Callers fill its attributes and
         * content in place.
         */
        @Element(name = "card")
        public CardRequest card = new CardRequest();

        @Element
        public ModelOfTerminal modelOfTerminal = new ModelOfTerminal();

        /**
         * Required, but unlike card and modelOfTerminal it has no default. It is set through
         * withReceiptRequest or the public field.
         */
        @Element(name = "receipt")
        public Receipt receiptRequest;

        @Element
        public String logicalNumber;

        @Element
        public String installments;

        @Element
        public Boolean splitMode = false;

        /**
         * Non-static inner class, so creating one needs an enclosing RequestTransaction (outer.new
         * Builder(target)). It mutates the target passed to its constructor, which need not be the
         * enclosing instance.
         */
        public class Builder {
            private final RequestTransaction requestTransaction;

            public Builder(RequestTransaction requestTransaction) {
                this.requestTransaction = requestTransaction;
            }

            public Builder withCodBranch(String codBranch) {
                requestTransaction.codBranch = codBranch;
                return this;
            }

            public Builder withKeyVersion(String keyVersion) {
                requestTransaction.keyVersion = keyVersion;
                return this;
            }

            public Builder withApplication(String application) {
                requestTransaction.application = application;
                return this;
            }

            public Builder withDateTime(String dateTime) {
                requestTransaction.dateTime = dateTime;
                return this;
            }

            public Builder withAmount(String amount) {
                requestTransaction.amount = amount;
                return this;
            }

            public Builder withInstallments(String installments) {
                requestTransaction.installments = installments;
                return this;
            }

            public Builder withAcquirer(String acquirer) {
                requestTransaction.acquirer = acquirer;
                return this;
            }

            public Builder withProductId(int productId) {
                requestTransaction.productId = productId;
                return this;
            }

            public Builder withCount(int count) {
                requestTransaction.count = count;
                return this;
            }

            public Builder withLibraryVersion(String libraryVersion) {
                requestTransaction.libraryVersion = libraryVersion;
                return this;
            }

            public Builder withFirmware(String firmware) {
                requestTransaction.firmware = firmware;
                return this;
            }

            public Builder withTerminalMaker(String terminalMaker) {
                requestTransaction.terminalMaker = terminalMaker;
                return this;
            }

            public Builder withModelOfTerminal(ModelOfTerminal modelOfTerminal) {
                requestTransaction.modelOfTerminal = modelOfTerminal;
                return this;
            }

            public Builder withReceiptRequest(Receipt receiptRequest) {
                requestTransaction.receiptRequest = receiptRequest;
                return this;
            }

            /**
             * Returns the wrapped object itself, not a copy, so later builder calls still change
             * it.
             */
            public RequestTransaction build() {
                return requestTransaction;
            }
        }
    }

    /**
     * Every element is required, so each of the six fields must be set before the request is
     * written.
     */
    @Root(name = "request", strict = false)
    public static class RequestReceipt extends Request {

        @Element
        public String tid;

        @Element
        public String cellPhone;

        @Element
        public String logicalNumber;

        @Element
        public String codBranch;

        @Element
        public String copyId;

        @Element
        public String operationId;
    }

    /**
     * Both fields have non-null defaults, so a bare instance already yields a complete document.
     */
    @Root(name = "request", strict = false)
    public static class RequestInitialization extends Request {

        @Element
        public String serialNumber = "";

        @Element
        public String document = "00000000000000";
    }


    /**
     * Only tid, codBranch, dateTime and logicalNumber are required. The card, amount, status and
     * similar extras are optional and are left out while null.
     */
    @Root(name = "request", strict = false)
    public static class RequestConfirmation extends Request {

        @Element
        public String tid;

        @Element
        public String codBranch;

        @Element
        public String dateTime = "12/08";

        @Element
        public String logicalNumber;

        @Element(required = false)
        public String cardType;

        @Element(required = false)
        public Boolean splitMode = false;

        @Element(name = "card", required = false)
        public CardRequest cardRequest;

        @Element(name = "libraryVersion", required = false)
        public String libraryVersion;

        @Element(name = "amount", required = false)
        public String amount;

        @Element(name = "statusTransaction", required = false)
        public String statusTransaction;
    }

    /**
     * Unlike RequestTransaction it has no Builder, and its dateTime has no default. The card is
     * optional but pre-built, while receipt is required and starts null.
     */
    @Root(name = "request", strict = false)
    public static class RequestCancellation extends Request {

        @Element
        public ModelOfTerminal modelOfTerminal = new ModelOfTerminal();

        @Element
        public int count;

        @Element
        public String firmware;

        @Element
        public String tid;

        @Element
        public String codBranch;

        @Element
        public String dateTime;

        @Element
        public String logicalNumber;

        @Element
        public String terminalMaker;

        @Element(name = "card", required = false)
        public CardRequest card = new CardRequest();

        @Element(name = "receipt")
        public Receipt receipt;

        @Element
        public String libraryVersion;
    }

    /**
     * All three values come from the single constructor. The text body is the boolean value and
     * the two flags are attributes.
     */
    @Root
    public static class Receipt {
        @Attribute
        boolean hasPin;
        @Attribute
        boolean needSignature;
        @Text
        boolean value = false;


        public Receipt(boolean hasPin, boolean needSignature, boolean value) {
            this.hasPin = hasPin;
            this.needSignature = needSignature;
            this.value = value;
        }

    }

    /**
     * The status attribute is derived from the value in the constructor, with NOT_REQUESTED as the
     * starting point.
     */
    @Root
    public static class Cvv {
        @Attribute(name = "status")
        public CvvStatus cvvStatus = CvvStatus.NOT_REQUESTED;

        @Text(required = false)
        String value;

        /**
         * Traced: new Cvv(null) and new Cvv("") keep NOT_REQUESTED, and new Cvv("123") gives
         * EXISTS. NO_EXISTS and UNREADABLE are never chosen here and can only be assigned through
         * the public cvvStatus field.
         */
        public Cvv(String value) {
            this.value = value;
            // A non-empty value means a CVV was provided
            if (value != null && !value.equals("")) {
                cvvStatus = CvvStatus.EXISTS;
            }
        }
    }

    @Root(name = "request")
    public static class RequestTableLoad extends Request {

        /**
         * Inline list: each Acquire is written as a sibling acquirer element directly under
         * request, with no wrapping element. An empty list writes none.
         */
        @ElementList(inline = true)
        public List<Acquire> acquire = new ArrayList<>();

        /**
         * Zero-filled defaults for logicalNumber, timestamp, keyVersion and count mean a bare
         * instance only needs codBranch to be complete.
         */
        @Element
        public String logicalNumber = "00000000";

        @Element
        public String timestamp = "0";

        @Element
        public String codBranch;

        @Element
        public String keyVersion = "0";

        @Element
        public int count = 0;

        @Element(required = false)
        public String dateTime = "";

        /**
         * Same pattern as the transaction Builder: an inner class that writes into the given
         * instance. It has no method for the acquirer list, which goes through addAcquirer
         * instead.
         */
        public class Builder {
            private final RequestTableLoad requestTableLoad;


            public Builder(RequestTableLoad requestTableLoad) {
                this.requestTableLoad = requestTableLoad;
            }

            public Builder withLogicalNumber(String logicalNumber) {
                requestTableLoad.logicalNumber = logicalNumber;
                return this;
            }

            public Builder withTimeStamp(String timestamp) {
                requestTableLoad.timestamp = timestamp;
                return this;
            }

            public Builder withCodBranch(String codBranch) {
                requestTableLoad.codBranch = codBranch;
                return this;
            }

            public Builder withKeyVersion(String keyVersion) {
                requestTableLoad.keyVersion = keyVersion;
                return this;
            }

            public Builder withCount(int count) {
                requestTableLoad.count = count;
                return this;
            }

            public Builder withDateTime(String dateTime) {
                requestTableLoad.dateTime = dateTime;
                return this;
            }

            public RequestTableLoad build() {
                return requestTableLoad;
            }
        }

        /**
         * Appends in call order. Duplicates are kept and each one becomes its own acquirer
         * element.
         */
        public void addAcquirer(Acquire acquire) {
            this.acquire.add(acquire);
        }

        /**
         * Each acquirer entry is three attributes. The two version counters default to "0" and the
         * name defaults to an empty string.
         */
        @Root(name = "acquirer")
        public static class Acquire {

            @Attribute
            public String name = "";


            @Attribute
            public String vAIDS = "0";

            @Attribute
            public String vCAPKS = "0";

            public void setName(String name) {
                this.name = name;
            }
        }
    }

    @Root(name = "card")
    public static class CardRequest {

        /**
         * data = true writes the content as a CDATA section, so its characters need no XML
         * escaping.
         */
        @Text(data = true, required = false)
        public String content;

        @Attribute(required = false)
        public boolean fallback = false;

        @Attribute(required = false)
        public String type;

        /**
         * A primitive, so hasChip is always written, as false by default, even though it is
         * optional.
         */
        @Attribute(required = false)
        public boolean hasChip;


    }

    public static class CardContent {

        @Element(required = false)
        public PanMasked panMasked = new PanMasked();

        /**
         * Passing null leaves the status at NOT_REQUESTED with no text.
         */
        @Element(required = false)
        public Cvv cvv = new Cvv(null);

        @Element(required = false)
        public String pin = "";

        @Element(required = false)
        public String applicationName;

        @Element(required = false)
        public String ksn;

        @Element(required = false)
        public String expirationDate;

        /**
         * Starts as an unencrypted empty track rather than null.
         */
        @Element(required = false)
        public Track2 track2 = new Track2();

        @Element(required = false)
        public String cardHolderName;

        @Element(required = false)
        public String authentication;

        @Element(required = false)
        public Pan pan = new Pan();

        @Element(required = false)
        public String tlv;

        @Element(required = false)
        public String aid;

        @Element(required = false)
        public String brand = "";

        @Element(required = false)
        public String panSequenceNumber;


        @Root
        public static class PanMasked {

            @Text(required = false)
            public String value;
        }


        @Root
        public static class Track2 {
            @Attribute(required = false)
            public boolean encrypted = false;

            @Text(required = false)
            public String value = "";
        }


        /**
         * length and encrypted are primitives, so they are written as 0 and false when left unset.
         */
        @Root
        public static class Pan {

            @Attribute(required = false)
            public int length;

            @Text(required = false)
            public String value;

            @Attribute(required = false)
            public boolean encrypted;

        }
    }

    /**
     * Reuses CardContent.Pan for its one required child. Every other field is optional and is left
     * out while null.
     */
    @Root(name = "cardContent")
    public static class CardContentConfirmation {
        @Element(name = "pan", required = true)
        public CardContent.Pan pan;

        @Element(name = "expirationDate", required = false)
        public String expirationDate;

        @Element(name = "panSequenceNumber", required = false)
        public String panSequenceNumber;

        @Element(name = "tlv2", required = false)
        public String tlv2;

        @Element(name = "brand", required = false)
        public String brand;

    }

    /**
     * Values of Cvv's status attribute. Within the shown code only EXISTS is assigned
     * automatically, and NOT_REQUESTED is the default.
     */
    public enum CvvStatus {
        EXISTS,
        NO_EXISTS,
        UNREADABLE,
        NOT_REQUESTED,
    }

    /**
     * Unlike RequestTableLoad's inline list, splits sits inside a wrapping splits element, with
     * one split child per entry.
     */
    @Root(name = "request")
    public static class RequestSplit extends Request {

        @Element
        public String tid;

        @Element
        public String codBranch;

        @Element
        public String logicalNumber;

        @ElementList(name = "splits")
        public List<Split> splits = new ArrayList<>();

        /**
         * All three fields are required, so each Split must have affiliator, document and value
         * set.
         */
        @Root(name = "split")
        public static class Split {
            @Element
            public String affiliator;

            @Element
            public String document;

            @Element
            public String value;
        }
    }


}
