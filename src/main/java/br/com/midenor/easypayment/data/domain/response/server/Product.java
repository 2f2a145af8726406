/*
 * Maps a product element from server XML through Simple XML annotations and holds the rules for
 * one card product: the BIN ranges it accepts, its amount and instalment limits, the entry modes
 * it allows, its encryption settings and its services. A card number is matched with isInRange.
 * Amounts are checked through the range getters and isInInstalmentAmount, which reads the runtime
 * instalment count set by setInstalments. Boolean flags have paired int accessors that map 1 to
 * true and anything else to false. String codes such as type and the encryption modes are
 * translated into enums when read, and the nested classes mirror the XML nesting of ranges and
 * services.
 */
package br.com.midenor.easypayment.data.domain.response.server;

import android.util.Log;

import br.com.midenor.easypayment.acquirers.pagseguro.PagSeguroData;
import br.com.midenor.easypayment.data.domain.request.GetDataCardInfo;
import br.com.midenor.easypayment.data.domain.request.Plan;
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;
import br.com.midenor.easypayment.enummeration.TypeOfTransactionEnum;
import br.com.midenor.easypayment.error.TransactionException;
import br.com.midenor.easypayment.util.CString;
import br.com.midenor.easypayment.util.MonetaryConversionUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "product", strict = false)
public class Product implements Comparable, Serializable {
    /**
     * Plans come from an optional plans wrapper element; the list starts empty and addPlan
     * recreates it if it has been set to null.
     */
    @ElementList(inline = false, name = "plans", type = Plan.class, required = false)
    List<Plan> plans = new ArrayList<>();
    @Element(required = false)
    public Integer productIdAutoIncrement = 0;
    /**
     * productId is boxed; getId and setId unbox it, and hashCode and equals both read it.
     */
    @Element(required = false)
    public Integer productId = 0;
    @Element(required = false)
    public String labelName;
    @Element(required = false)
    public String acquirer;
    @Element(required = false)
    public String workingKey;
    @Element(required = false)
    public String application;
    @Element(required = false)
    public String encryptMode;
    @Element(required = false)
    public String indexOfCipher;
    @Element(required = false)
    public String terminalFloorLimit;
    @Element(required = false)
    public String terminalPercentage;
    @Element(required = false)
    public String thresholdValue;
    @Element(required = false)
    public boolean terminalRiskManagement;
    @Element(required = false)
    public String maximumTargetPercent;
    //injectPan
    @Element(required = false)
    public String workingKeyPan;
    @Element(required = false)
    public String encryptModePan;
    /**
     * The XML element name differs from the field name here and on the other renamed flags below,
     * so the server document must use the element names, not the field names.
     */
    @Element(name = "CVC2Stripe", required = false)
    public boolean stripeRequestCvv = false;
    @Element(required = false)
    public boolean fallbackStripe = false;
    @Element(required = false)
    public boolean fallbackTyped = false;
    @Element(name = "lastDigitsStripe", required = false)
    public boolean stripeRequestLastDigits = false;
    @Element(required = false)
    public boolean needEncryptedPan = false;
    @Element(name = "pinStripe", required = false)
    public boolean stripeRequestPin = false;
    /**
     * type is a required XML attribute holding the raw code such as "debit", "credit" or
     * "private"; getType and setType translate it to and from TypeOfTransactionEnum.
     */
    @Attribute
    public String type;
    @Element(required = false)
    public boolean allowChip = false;
    @Element(name = "allowNullCVC2", required = false)
    public boolean allowNullCvv = false;
    @Element(required = false)
    public boolean allowStripe = false;
    /**
     * These default strings stay in place only when the XML omits the element.
     */
    @Element(required = false)
    public String tagsEmvGOC = "gfgfgg";
    @Element(required = false)
    public String tagsEmvFNC = "vfgggg";
    /**
     * binRange is required in the XML, unlike the other elements; its list backs isInRange,
     * addRange and getBinRanges.
     */
    @Element(name = "binRange")
    public BinRange ranges = new BinRange();
    @Element(required = false, name = "amountRange")
    public AmountRange amountRange = new AmountRange();
    @Element(required = false, name = "amountInstallmentRange")
    public AmountParcelRange amountInstallmentRange = new AmountParcelRange();
    @Element(required = false, name = "installmentRange")
    public InstalmentsRange instalmentRange = new InstalmentsRange();
    /**
     * Not annotated, so Simple XML neither reads nor writes it; it holds the chosen instalment
     * count as text, set through setInstalments and consumed by isInInstalmentAmount, where empty
     * or "0" counts as one.
     */
    private String instalments = "";
    @Element(name = "PagSeguroData", required = false)
    public PagSeguroData pagSeguroData;
    @Element(required = false)
    public boolean allowTyped = false;
    @Element(required = false)
    public String cardBrand = "";
    /**
     * Holds raw service names; Services.getServices turns them into TransactionServiceEnum values.
     */
    @Element(required = false)
    public Services services = new Services();

    public String getCardBrand() {
        return cardBrand;
    }

    public void setCardBrand(String cardBrand) {
        this.cardBrand = cardBrand;
    }

    /**
     * The amount and instalment setters write into the Range that each wrapper's constructor
     * creates, storing bounds as text.
     */
    public void setAmountRangeMin(String min) {
        this.amountRange.range.min = String.valueOf(min);
    }

    public void setAmountRangeMax(String max) {
        this.amountRange.range.max = String.valueOf(max);
    }

    public void setAmountParcelRangeMin(String min) {
        this.amountInstallmentRange.range.min = String.valueOf(min);
    }

    public void setAmountParcelRangeMax(String max) {
        this.amountInstallmentRange.range.max = String.valueOf(max);
    }

    /**
     * Instalment bounds are stored as text like the amount bounds, so 12 becomes "12".
     */
    public void setInstalmentsRangeMin(int min) {
        this.instalmentRange.range.min = String.valueOf(min);
    }

    public void setInstalmentsRangeMax(int max) {
        this.instalmentRange.range.max = String.valueOf(max);
    }

    /**
     * Only null, "0.0" or exactly "0" count as no maximum and yield the fixed ceiling
     * 9.99999999999E09; any other text such as "0.00" or "150.00" is parsed as given, and
     * non-numeric text makes the BigDecimal constructor throw NumberFormatException.
     */
    public BigDecimal getAmountRangeMax() {
        if (this.amountRange.range.max == null || this.amountRange.range.max.equals("0.0") ||
                this.amountRange.range.max.equals("0")) {
            return new BigDecimal(9.99999999999E09);
        }
        return new BigDecimal(this.amountRange.range.max);
    }

    /**
     * A null minimum becomes zero; the default Range min of "0" also parses to zero.
     */
    public BigDecimal getAmountRangeMin() {
        if (this.amountRange.range.min == null) {
            return new BigDecimal(0.0);
        }
        return new BigDecimal(this.amountRange.range.min);
    }

    public BigDecimal getParcelRangeMin() {
        if (this.amountInstallmentRange.range.min == null) {
            return new BigDecimal(0.0);
        }
        return new BigDecimal(this.amountInstallmentRange.range.min);
    }

    /**
     * Same absent-maximum rule as getAmountRangeMax, but returned as the string "9999999999.99",
     * which isInInstalmentAmount strips to 999999999999.
     */
    public String getParcelParcelMax() {
        if (this.amountInstallmentRange.range.max == null || this.amountInstallmentRange.range.max.equals("0.0") ||
                this.amountInstallmentRange.range.max.equals("0")) {
            return "9999999999.99";
        }
        return this.amountInstallmentRange.range.max;
    }

    /**
     * Unlike getParcelParcelMax, only null is replaced, with "0", so a stored "0" comes back
     * unchanged rather than as the large ceiling.
     */
    public String getParcelParcelMaxOk() {
        if (this.amountInstallmentRange.range.max == null) {
            return "0";
        }
        return this.amountInstallmentRange.range.max;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null or non-integer text; with the default
     * Range the result is 0.
     */
    public int getInstalmentsRangeMin() {
        return Integer.parseInt(this.instalmentRange.range.min);
    }

    public int getInstalmentsRangeMax() {
        return Integer.parseInt(this.instalmentRange.range.max);
    }

    public Integer getProductIdAutoIncrement() {
        return productIdAutoIncrement;
    }

    public void setProductIdAutoIncrement(Integer productIdAutoIncrement) {
        this.productIdAutoIncrement = productIdAutoIncrement;
    }

    /**
     * The int views go through toInt, giving 1 for true and 0 for false.
     */
    public int isStripeRequestCvvInt() {
        return toInt(stripeRequestCvv);
    }

    public int isStripeRequestLastDigitsInt() {
        return toInt(stripeRequestLastDigits);
    }

    public int isStripeRequestPinInt() {
        return toInt(stripeRequestPin);
    }

    /**
     * toBoolean treats only 1 as true, so 0, 2 or -1 all set false.
     */
    public void setStripeRequestCvv(int stripeRequestCvv) {
        this.stripeRequestCvv = toBoolean(stripeRequestCvv);
    }

    public void setStripeRequestLastDigits(int stripeRequestLastDigits) {
        this.stripeRequestLastDigits = toBoolean(stripeRequestLastDigits);
    }

    public void setStripeRequestPin(int stripeRequestPin) {
        // Same rule as toBoolean: only 1 sets true.
        this.stripeRequestPin = stripeRequestPin == 1;
    }

    /**
     * Orders products by comparing hashCode() values, which are built from productId, acquirer and
     * type; products with equal hash codes compare as 0, and the argument only needs a hashCode.
     */
    @Override
    public int compareTo(Object product) {

        return Integer.compare(this.hashCode(), product.hashCode());
    }


    /**
     * Appends to the binRange list that isInRange scans in order; duplicates are kept.
     */
    public void addRange(Range range) {

        ranges.range.add(range);
    }

    /**
     * Returns the backing list itself, so changes made through it alter this product's ranges.
     */
    public List<Range> getBinRanges() {
        return ranges.range;
    }

    public String getInstalments() {
        return instalments;
    }

    public void setInstalments(String instalments) {
        this.instalments = instalments;
    }


    /**
     * Maps the stored PAN encryption mode to the name of the matching ModeOfCriptografy constant;
     * any other value throws TransactionException with INVALID_KEY, and a null value throws
     * NullPointerException from the String switch.
     */
    public String getEncryptModePanConverted() throws TransactionException {
        String value = encryptModePan;
        switch (value) {
            case "MASTER_KEY_WORKING_DES":
                return GetDataCardInfo.ModeOfCriptografy.MASTER_KEY_WORKING_DES.toString();
            case "MASTER_KEY_WORKING_3DES":
                return GetDataCardInfo.ModeOfCriptografy.MASTER_KEY_WORKING_3DES.toString();
            case "DUKPT_DES":
                return GetDataCardInfo.ModeOfCriptografy.DUKPT_DES.toString();
            case "DUKPT_3DES":
                return GetDataCardInfo.ModeOfCriptografy.DUKPT_3DES.toString();
            default:
                throw new TransactionException(ServiceErrorEnum.INVALID_KEY);

        }
    }

    /**
     * Same mapping as getEncryptModePanConverted, but it reads encryptMode and returns the enum
     * constant itself rather than its string.
     */
    public GetDataCardInfo.ModeOfCriptografy getEncryptModeConverted() throws TransactionException {
        String value = encryptMode;
        switch (value) {
            case "MASTER_KEY_WORKING_DES":
                return GetDataCardInfo.ModeOfCriptografy.MASTER_KEY_WORKING_DES;
            case "MASTER_KEY_WORKING_3DES":
                return GetDataCardInfo.ModeOfCriptografy.MASTER_KEY_WORKING_3DES;
            case "DUKPT_DES":
                return GetDataCardInfo.ModeOfCriptografy.DUKPT_DES;
            case "DUKPT_3DES":
                return GetDataCardInfo.ModeOfCriptografy.DUKPT_3DES;
            default:
                throw new TransactionException(ServiceErrorEnum.INVALID_KEY);

        }
    }

    /**
     * Checks whether one instalment's share of amount lies inside the instalment amount range by
     * comparing dot-free long values, so both sides must carry the same number of decimal places.
     */
    public boolean isInInstalmentAmount(String amount) {
        // The converted amount has its dot removed before parsing; for example "300.00" becomes
        // 30000.
        long amountLong = Long.parseLong(MonetaryConversionUtil.convertToDoubleAmmount(amount).replace(".", "")),
                minRangeInstalment, maxRangeInstalment;
        String instalmentCount;
        // An empty or "0" instalment count means a single payment, which also keeps the division
        // below from dividing by zero.
        if (instalments.equals("") || instalments.equals("0")) {
            instalmentCount = "1";
        } else {
            instalmentCount = instalments;
        }
        // Integer division truncates: 30000 over 3 is 10000, and 10000 over 3 would be 3333.
        amountLong = amountLong / Long.parseLong(instalmentCount);
        // A min of "50.00" gives 5000 here; a null min gives BigDecimal zero, whose text "0"
        // parses to 0.
        minRangeInstalment = Long.parseLong(getParcelRangeMin().toString().replace(".", ""));
        // An absent maximum becomes "9999999999.99", that is 999999999999, so only the minimum
        // limits the share; a share of 10000 against 5000 and that ceiling returns true.
        maxRangeInstalment = Long.parseLong(getParcelParcelMax().replace(".", ""));
        Log.wtf("TAG", "amount: " + amountLong + " minRangeInstalment: " + minRangeInstalment + " maxRangeInstalment: " + maxRangeInstalment);
        // Both bounds are inclusive: a share equal to the min or the max passes.
        if (amountLong < minRangeInstalment) {
            Log.wtf("TAG", "amountLong<minInstalmentAmount");
            return false;
        } else if (amountLong > maxRangeInstalment) {
            Log.wtf("TAG", "if(amountLong>maxInstalmentAmount)");
            return false;
        } else {
            return true;
        }
    }

    public void setPagSeguroData(PagSeguroData pagSeguroData) {
        this.pagSeguroData = pagSeguroData;
    }

    /**
     * Recreates the list if it is null, so adding never dereferences null.
     */
    public void addPlan(Plan plan) {
        if (plans == null) {
            plans = new ArrayList<>();
        }
        plans.add(plan);
    }

    public List<Plan> getPlans() {
        return plans;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    /**
     * Unboxes productId, so a null productId would throw NullPointerException here.
     */
    public int getId() {
        return productId;
    }

    public void setId(int productId) {
        this.productId = productId;
    }

    public String getLabelName() {
        return labelName;
    }

    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    public String getAcquirer() {
        return acquirer;
    }

    public void setAcquirer(String acquirer) {
        this.acquirer = acquirer;
    }

    /**
     * Unknown codes map to NONE; type must be non-null because a switch on a null String throws
     * NullPointerException.
     */
    public TypeOfTransactionEnum getType() {
        String value = type;
        switch (value) {
            case "debit":
                return TypeOfTransactionEnum.DEBIT;
            case "credit":
                return TypeOfTransactionEnum.CREDIT;
            case "private":
                return TypeOfTransactionEnum.PRIVATE_LABEL;
            default:
                return TypeOfTransactionEnum.NONE;
        }
    }

    /**
     * Any constant without its own case, including NONE, is stored as "debit", so NONE set here
     * reads back as DEBIT from getType.
     */
    public void setType(TypeOfTransactionEnum typeOfTransactionEnum) {
        switch (typeOfTransactionEnum) {
            case DEBIT:
                this.type = "debit";
                break;
            case CREDIT:
                this.type = "credit";
                break;
            case PRIVATE_LABEL:
                this.type = "private";
                break;
            default:
                this.type = "debit";
                break;
        }
    }


    /**
     * Combines productId, acquirer and type with the usual 31 multiplier; acquirer and type must
     * be non-null or this throws NullPointerException.
     */
    @Override
    public int hashCode() {
        int result = productId.hashCode();
        result = 31 * result + acquirer.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }

    /**
     * Stores the code as given, without the enum mapping; an unknown string later reads back as
     * NONE.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getWorkingKey() {
        return workingKey;
    }

    public void setWorkingKey(String workingKey) {
        this.workingKey = workingKey;
    }

    public String getEncryptMode() {
        return encryptMode;
    }

    public void setEncryptMode(String encryptMode) {
        this.encryptMode = encryptMode;
    }

    public String getIndexOfCipher() {
        return indexOfCipher;
    }

    public void setIndexOfCipher(String indexOfCipher) {
        this.indexOfCipher = indexOfCipher;
    }

    public String getTerminalFloorLimit() {
        return terminalFloorLimit;
    }

    public void setTerminalFloorLimit(String terminalFloorLimit) {
        this.terminalFloorLimit = terminalFloorLimit;
    }

    public String getTerminalPercentage() {
        return terminalPercentage;
    }

    public void setTerminalPercentage(String terminalPercentage) {
        this.terminalPercentage = terminalPercentage;
    }

    public String getThresholdValue() {
        return thresholdValue;
    }

    public void setThresholdValue(String thresholdValue) {
        this.thresholdValue = thresholdValue;
    }

    public boolean isTerminalRiskManagement() {
        return terminalRiskManagement;
    }

    /**
     * Only the exact lowercase text "true" gives true; "TRUE" or "1" give false.
     */
    public void setTerminalRiskManagement(String terminalRiskManagement) {
        this.terminalRiskManagement = terminalRiskManagement.equals("true");
    }

    public void setTerminalRiskManagement(boolean terminalRiskManagement) {
        this.terminalRiskManagement = terminalRiskManagement;
    }

    public String getMaximumTargetPercent() {
        return maximumTargetPercent;
    }

    public void setMaximumTargetPercent(String maximumTargetPercent) {
        this.maximumTargetPercent = maximumTargetPercent;
    }

    public boolean isFallbackStripe() {
        return fallbackStripe;
    }

    public void setFallbackStripe(boolean fallbackStripe) {
        this.fallbackStripe = fallbackStripe;
    }

    public boolean isFallbackTyped() {
        return fallbackTyped;
    }

    public void setFallbackTyped(boolean fallbackTyped) {
        this.fallbackTyped = fallbackTyped;
    }

    public boolean isNeedEncriptPan() {
        return needEncryptedPan;
    }

    public void setNeedEncriptPan(boolean needEncryptedPan) {
        this.needEncryptedPan = needEncryptedPan;
    }

    public String getWorkingKeyPan() {
        return workingKeyPan;
    }

    public void setWorkingKeyPan(String workingKeyPan) {
        this.workingKeyPan = workingKeyPan;
    }

    public String getEncryptModePan() {
        return encryptModePan;
    }

    /**
     * Has the same effect as setEncryptModePan further down; both write encryptModePan.
     */
    public void setEncriptyModePan(String encryptModePan) {
        this.encryptModePan = encryptModePan;
    }

    public boolean isAllowTyped() {
        return allowTyped;
    }

    public int isAllowTypedInt() {
        return toInt(allowTyped);
    }

    public void setAllowTyped(boolean allowTyped) {
        this.allowTyped = allowTyped;
    }

    public void setAllowTyped(int allowTyped) {
        this.allowTyped = toBoolean(allowTyped);
    }

    public boolean isAllowChip() {
        return allowChip;
    }

    public void setAllowChip(boolean allowChip) {
        this.allowChip = allowChip;
    }

    public boolean isAllowNullCvv() {
        return allowNullCvv;
    }

    public void setAllowNullCvv(boolean allowNullCvv) {
        this.allowNullCvv = allowNullCvv;
    }

    /**
     * Returns labelName, which is null when the XML omitted it.
     */
    @Override
    public String toString() {
        return labelName;
    }

    /**
     * Compares the id, the text settings and the risk flag field by field; type, the other flags,
     * ranges and plans take no part.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Product))
            return false;
        Product prod = (Product) obj;
        // getId() returns int, so productId is unboxed and compared by value rather than by
        // reference; this object's String fields are dereferenced directly, so they must be
        // non-null.
        return (this.productId == (prod.getId()) &&
                this.labelName.equals(prod.getLabelName()) &&
                this.acquirer.equals(prod.getAcquirer()) &&
                this.application.equals(prod.getApplication()) &&
                this.workingKey.equals(prod.getWorkingKey()) &&
                this.encryptMode.equals(prod.getEncryptMode()) &&
                this.indexOfCipher.equals(prod.getIndexOfCipher()) &&
                this.terminalFloorLimit.equals(prod.getTerminalFloorLimit()) &&
                this.terminalPercentage.equals(prod.getTerminalPercentage()) &&
                this.thresholdValue.equals(prod.getThresholdValue()) &&
                this.terminalRiskManagement == prod.isTerminalRiskManagement() &&
                this.maximumTargetPercent.equals(prod.getMaximumTargetPercent()));
    }

    /**
     * Maps exactly 1 to true; every other int, including 2, maps to false.
     */
    private boolean toBoolean(int value) {
        return value == 1;
    }

    private int toInt(boolean value) {
        if (value)
            return 1;
        else return 0;
    }

    public void setAllowStripeInt(int allowStripe) {
        this.allowStripe = toBoolean(allowStripe);
    }

    public int isFallbackStripeInt() {
        return toInt(fallbackStripe);
    }

    public void setFallbackStripe(int fallbackStripe) {
        this.fallbackStripe = toBoolean(fallbackStripe);
    }

    public int isFallbackTypedInt() {
        return toInt(fallbackTyped);
    }

    public void setFallbackTyped(int fallbackTyped) {
        this.fallbackTyped = toBoolean(fallbackTyped);
    }

    public int isNeedEncryptPanInt() {
        return toInt(needEncryptedPan);
    }

    public void setNeedEncryptPan(int needEncryptedPan) {
        this.needEncryptedPan = toBoolean(needEncryptedPan);
    }

    public int isAllowChipInt() {
        return toInt(allowChip);
    }

    public void setAllowChip(int allowChip) {
        this.allowChip = toBoolean(allowChip);
    }

    public int isAllowNullCvvInt() {
        return toInt(allowNullCvv);
    }

    public void setAllowNullCvv(int allowNullCvv) {
        this.allowNullCvv = toBoolean(allowNullCvv);
    }

    public boolean isAllowStripe() {
        return allowStripe;
    }

    public int isAllowStripeInt() {
        return toInt(allowStripe);
    }

    public void setAllowStripe(boolean allowStripe) {
        this.allowStripe = allowStripe;
    }

    public String getTagsEmvGOC() {
        return tagsEmvGOC;
    }

    public void setTagsEmvGOC(String tagsEmvGOC) {
        this.tagsEmvGOC = tagsEmvGOC;
    }

    public String getTagsEmvFNC() {
        return tagsEmvFNC;
    }

    public void setTagsEmvFNC(String tagsEmvFNC) {
        this.tagsEmvFNC = tagsEmvFNC;
    }

    public boolean isStripeRequestCvv() {
        return stripeRequestCvv;
    }

    public void setStripeRequestCvv(boolean stripeRequestCvv) {
        this.stripeRequestCvv = stripeRequestCvv;
    }

    public boolean isStripeRequestLastDigits() {
        return stripeRequestLastDigits;
    }

    public void setStripeRequestLastDigits(boolean stripeRequestLastDigits) {
        this.stripeRequestLastDigits = stripeRequestLastDigits;
    }

    public boolean isStripeRequestPin() {
        return stripeRequestPin;
    }

    public void setStripeRequestPin(boolean stripeRequestPin) {
        this.stripeRequestPin = stripeRequestPin;
    }

    public void setEncryptModePan(String encryptModePan) {
        this.encryptModePan = encryptModePan;
    }

    /**
     * Returns true as soon as any bin range contains the card number; ranges are tried in list
     * order, and an empty list gives false.
     */
    public boolean isInRange(String cardNumber) {
        // The card number and each range start go through CString.paddingRightZero at width 19,
        // and each end through paddingRight with "9", so String.compareTo compares them digit by
        // digit at equal length; a range from "4000" to "4999" thus accepts "4111111111111111".
        cardNumber = CString.paddingRightZero(cardNumber, 19);

        for (Range range : ranges.range) {
            // Both bounds are inclusive and compared as strings, not as numbers.
            if (cardNumber.compareTo(range.getComparableStart()) >= 0 && cardNumber.compareTo(range.getComparableEnd()) <= 0) {
                return true;
            }
        }
        return false;
    }

    public Services getServices() {
        return services;
    }

    public void setServices(Services services) {
        this.services = services;
    }

    /**
     * A min and max pair stored as text and serialized as optional XML attributes; it serves as a
     * BIN range and as the amount and instalment ranges.
     */
    @Root
    public static class Range {

        @Attribute(required = false)
        public String min;

        @Attribute(required = false)
        public String max;

        /**
         * Both bounds default to "0", which the Product getters read as a zero minimum and, for
         * amount maximums, as no maximum.
         */
        public Range() {

            min = "0";
            max = "0";
        }

        public String getEnd() {
            return max;
        }

        public String getStart() {
            return min;
        }

        /**
         * Start padded with zeros to 19 places so it lines up with the padded card number.
         */
        public String getComparableStart() {
            return CString.paddingRightZero(String.valueOf(min), 19);
        }

        public void setStart(String start) {
            this.min = start;
        }


        /**
         * End padded with "9" to 19 places, so "4999" covers every card number beginning 4999.
         */
        public String getComparableEnd() {
            return CString.paddingRight(String.valueOf(max), 19, "9");
        }

        public void setEnd(String end) {
            this.max = end;
        }
    }

    /**
     * Wraps the bin range list; inline means each Range element sits directly inside binRange with
     * no further wrapper.
     */
    @Root
    public static class BinRange {
        @ElementList(type = Range.class, inline = true)
        List<Range> range;

        public BinRange() {
            range = new ArrayList<>();
        }
    }

    /**
     * AmountRange, AmountParcelRange and InstalmentsRange each hold one required range element
     * under their own tag.
     */
    @Root
    public static class AmountRange {
        @Element(name = "range")
        public Range range;

        public AmountRange() {
            range = new Range();
        }
    }

    @Root
    public static class AmountParcelRange {
        @Element(name = "range")
        public Range range;

        public AmountParcelRange() {
            range = new Range();
        }
    }

    @Root
    public static class InstalmentsRange {
        @Element(name = "range")
        public Range range;

        public InstalmentsRange() {
            range = new Range();
        }
    }

    /**
     * Holds service names read as inline service elements.
     */
    @Root
    public static class Services {
        @ElementList(inline = true, entry = "service")
        List<String> service = new ArrayList<>();

        /**
         * Builds a new list with one enum per stored name, in the same order and keeping
         * duplicates; unmatched names, including "None", become NONE. The matched names equal the
         * constants' toString values, so each constant's text maps back to that constant.
         */
        public List<TransactionServiceEnum> getServices() {
            String s;
            List<TransactionServiceEnum> services = new ArrayList<>();
            Iterator<String> i = service.iterator();

            while (i.hasNext()) {
                s = i.next();

                switch (s) {
                    case "Transaction":
                        services.add(TransactionServiceEnum.TRANSACTION);
                        Log.e("TAG", "getServices: Transaction");
                        break;
                    case "Typed":
                        services.add(TransactionServiceEnum.TYPED);
                        Log.e("TAG", "getServices: Typed");
                        break;
                    case "Private_label":
                        services.add(TransactionServiceEnum.PRIVATE_LABEL);
                        Log.e("TAG", "getServices: Private_label");
                        break;
                    default:
                        services.add(TransactionServiceEnum.NONE);
                        Log.e("TAG", "getServices: NONE");
                        break;
                }
            }

            return services;
        }

        /**
         * Stores the raw name; it is only checked when getServices runs.
         */
        public void addService(String service) {
            Log.e("TAG", "addService: " + service);
            this.service.add(service);
        }
    }

    /**
     * Each constant carries the text used in service elements, and toString returns that text.
     */
    public enum TransactionServiceEnum {
        TRANSACTION("Transaction"),
        TYPED("Typed"),
        NONE("None"),
        PRIVATE_LABEL("Private_label");

        private final String string;

        TransactionServiceEnum(String value) {
            string = value;
        }

        @Override
        public String toString() {
            return this.string;
        }
    }

}
