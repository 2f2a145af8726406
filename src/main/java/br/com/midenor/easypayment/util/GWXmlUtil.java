/*
 * Builds the request objects sent to the server for initialization, table load, transaction,
 * confirmation, cancellation, receipt and split, and turns server responses back into app objects.
 * Card data for each request goes into a Request.CardContent or CardContentConfirmation, is
 * serialized with Simple XML through toXML, loses its literal cardContent tags, and is
 * RSA-encrypted by encryptXml with the stored public key. Two kinds of persisted state are shared.
 * The stored public key supplies both the encryption key and the keyVersion sent with requests.
 * The counter in the stored UserResponse is raised by 2 through incrementCountRequest before
 * getCount reads it into a request.
 */
package br.com.midenor.easypayment.util;

import android.content.Context;
import android.util.Log;

import br.com.midenor.easypayment.data.DAO.key.PublicKeySource;
import br.com.midenor.easypayment.data.DAO.user.UserSource;
import br.com.midenor.easypayment.data.domain.request.GetDataCardInfo;
import br.com.midenor.easypayment.data.domain.request.GoOnChipInfo;
import br.com.midenor.easypayment.data.domain.request.InitialDataInfo;
import br.com.midenor.easypayment.data.domain.request.Merchant;
import br.com.midenor.easypayment.data.domain.request.ReceiptInfo;
import br.com.midenor.easypayment.data.domain.request.Request;
import br.com.midenor.easypayment.data.domain.request.SplitDataInfo;
import br.com.midenor.easypayment.data.domain.request.Table;
import br.com.midenor.easypayment.data.domain.request.TableLoadInfo;
import br.com.midenor.easypayment.data.domain.request.TableLoadInfoXml;
import br.com.midenor.easypayment.data.domain.request.TransactionDataInfo;
import br.com.midenor.easypayment.data.domain.response.Response;
import br.com.midenor.easypayment.data.domain.response.UserResponse;
import br.com.midenor.easypayment.data.domain.response.server.Product;
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse;
import br.com.midenor.easypayment.data.domain.response.server.TypedResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.Card;
import br.com.midenor.easypayment.data.domain.response.terminal.CardChip;
import br.com.midenor.easypayment.data.domain.response.terminal.CardStripe;
import br.com.midenor.easypayment.data.domain.response.terminal.CardTyped;
import br.com.midenor.easypayment.data.domain.response.terminal.FinishChipResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.GetDataCardResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.GetTerminalResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.GoOnChipResponse;
import br.com.midenor.easypayment.data.gateway.EnumTransformUtil;
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;
import br.com.midenor.easypayment.error.TransactionException;
import br.com.midenor.easypayment.security.Rsa;

import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

/**
 * Stateless static helpers; all persisted state is read and written through UserSource and
 * PublicKeySource on the given Context.
 */
public class GWXmlUtil {

	/**
	 * Needs no Context and does not touch the request counter; the serial number comes from the
	 * terminal response and the document from the caller's user register.
	 */
	public static Request.RequestInitialization makeInitializationMessage(InitialDataInfo initialDataInfo, GetTerminalResponse response){
		Request.RequestInitialization initialization = new Request.RequestInitialization();
		// getLanguage() is a Locale (it is also passed to SimpleDateFormat elsewhere), so toString
		// gives for example "pt_BR", and substring(0, 2) keeps "pt"; a locale whose string is
		// shorter than two characters would throw here.
		initialization.language = initialDataInfo.getLanguage().toString().substring(0,2);
		initialization.document = initialDataInfo.getUserRegister();
		initialization.serialNumber = response.getSerialNumber();
		return initialization;
	}

	/**
	 * Builds the cancellation for a finished transaction, taking the transaction id, card brand
	 * and card type from transactionResponse and the expiration, PAN and track 2 from the card
	 * object, then encrypts the card content like a transaction request.
	 */
	public static Request.RequestCancellation makeCancellationObject(Context context, InitialDataInfo initialDataInfo, TransactionResponse transactionResponse, UserResponse userResponse, Card card, GetTerminalResponse getTerminalResponse)  {
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
		sdfDate.setTimeZone(initialDataInfo.getTimeZone());
		sdfTime.setTimeZone(initialDataInfo.getTimeZone());
		Date date = new Date();

		Request.RequestCancellation cancellation = new Request.RequestCancellation();
		// The counter is raised before getCount reads it below, so a stored count of 10 becomes 12
		// and 12 is what this request carries.
		GWXmlUtil.incrementCountRequest(context);

		// Both leading flags are false here, unlike the transaction path where they depend on PIN
		// and signature; only the caller's receipt preference is passed through.
		cancellation.receipt = new Request.Receipt(false, false, initialDataInfo.isNeedReceipt());

		Request.CardContent cardContent = new Request.CardContent();
		cardContent.brand = transactionResponse.getCardBrand();

		cancellation.codBranch = userResponse.getCodBranch();
		cancellation.card.type = transactionResponse.getCardType();
		cancellation.count = getCount(context);

		cancellation.language = initialDataInfo.getLanguage().toString().substring(0, 2);

		cancellation.modelOfTerminal.value = getTerminalResponse.getModelOfTerminal();
		cancellation.firmware = getTerminalResponse.getFirmWare();
		cancellation.libraryVersion = getTerminalResponse.getLibraryVersion();
		cancellation.terminalMaker = getTerminalResponse.getMakerTerminal();
		cancellation.tid = transactionResponse.getTransactionId();
		cancellation.logicalNumber = userResponse.getTerminalLogicalNumber();

		// Chip and stripe cards carry the expiration as YYMM; it is sent as MM/YY
		if(card instanceof CardChip){
			cardContent.expirationDate = ((CardChip)card).getAplicationExpirationData().substring(0, 4);
			cardContent.expirationDate = cardContent.expirationDate.substring(0, 2) + "/" + ((CardChip)card).getAplicationExpirationData().substring(2, 4);
			cardContent.expirationDate = cardContent.expirationDate.split("/")[1] + "/" + cardContent.expirationDate.split("/")[0];
		}
		else if(card instanceof  CardStripe){
			cardContent.expirationDate = ((CardStripe)card).getAplicationExpirationData().substring(0, 4);
			cardContent.expirationDate = cardContent.expirationDate.substring(0, 2) + "/" + ((CardStripe)card).getAplicationExpirationData().substring(2, 4);
			cardContent.expirationDate = cardContent.expirationDate.split("/")[1] + "/" + cardContent.expirationDate.split("/")[0];
		}
		else{
			cardContent.expirationDate = card.getAplicationExpirationData();
		}
		// The encrypted PAN is preferred, with the plain PAN used only when no encrypted value
		// exists; the length and encrypted flag are copied so the server can tell which one it
		// received.
		cardContent.pan.value = card.getPanEncrypted() == null ? card.getPan() : card.getPanEncrypted();
		cardContent.pan.length = card.getLengthPan();
		cardContent.pan.encrypted = card.isPanEncrypted();

		// Date and time come from the same Date instance, giving a value such as
		// yyyy-MM-ddTHH:mm:ss in the caller's time zone with no offset appended.
		cancellation.dateTime = sdfDate.format(date)+"T"+sdfTime.format(date);

		// The check uses the type string recorded on transactionResponse, not the class of card,
		// so track 2 is sent for any type other than the exact string "typed"; a null card type
		// would throw here.
		if (!transactionResponse.getCardType().equals("typed")) {
			cardContent.track2.encrypted = card.isPanEncrypted();

			cardContent.track2.value = card.getStripeTwo();
		}

		// The serialized XML loses its literal <cardContent> and </cardContent> tags before
		// encryption, so the encrypted payload holds only the child elements.
		cancellation.card.content = encryptXml(context, toXML(cardContent).replace("</cardContent>", "").replace("<cardContent>", ""));
		return cancellation;
	}

	/**
	 * Lighter table-load request with no acquirer entries, no branch code and no key version; it
	 * still consumes a counter step before reading the count.
	 */
	public static Object makeTableObject(Context context, InitialDataInfo initialDataInfo, UserResponse userResponse){
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", initialDataInfo.getLanguage());
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", initialDataInfo.getLanguage());
		sdfDate.setTimeZone(initialDataInfo.getTimeZone());
		sdfTime.setTimeZone(initialDataInfo.getTimeZone());
		Date date = new Date();
		Request.RequestTableLoad tableLoadObject   = new Request.RequestTableLoad();
		tableLoadObject.language     	 = initialDataInfo.getLanguage().toString().substring(0, 2);
		tableLoadObject.timestamp 		 = userResponse.getTimeStamp();
		tableLoadObject.logicalNumber	 = userResponse.getTerminalLogicalNumber();
		GWXmlUtil.incrementCountRequest(context);
		tableLoadObject.count		 	 = getCount(context);
		tableLoadObject.dateTime     	 = sdfDate.format(date)+"T"+sdfTime.format(date);
		return tableLoadObject;
	}

	/**
	 * Full table-load request that reports, per acquirer, the CAPK and AID table versions the
	 * terminal already holds, merging both lists into one Acquire entry per acquirer name.
	 */
	public static Request.RequestTableLoad makeTableObject(Context context, InitialDataInfo initialDataInfo, List<TableLoadInfoXml> capkList, List<TableLoadInfoXml> aidList, UserResponse userResponse){
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", initialDataInfo.getLanguage());
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", initialDataInfo.getLanguage());
		sdfDate.setTimeZone(initialDataInfo.getTimeZone());
		sdfTime.setTimeZone(initialDataInfo.getTimeZone());
		Date date = new Date();
		Request.RequestTableLoad tableLoadObject   = new Request.RequestTableLoad();
		tableLoadObject.codBranch 		 = userResponse.getCodBranch();
		tableLoadObject.language     	 = initialDataInfo.getLanguage().toString().substring(0, 2);
		tableLoadObject.timestamp 		 = userResponse.getTimeStamp();
		tableLoadObject.logicalNumber	 = userResponse.getTerminalLogicalNumber();
		GWXmlUtil.incrementCountRequest(context);
		tableLoadObject.count		 	 = getCount(context);
		tableLoadObject.dateTime     	 = sdfDate.format(date)+"T"+sdfTime.format(date);
		// Loads the stored public key just to send its version, so the server knows which key will
		// decrypt card content.
		tableLoadObject.keyVersion		 = new PublicKeySource(context).load().version;

		// Example: capkList holds acquirer A at version 3 and B at version 1, and aidList holds A
		// at version 7; the result is A with vCAPKS 3 and vAIDS 7, and B with vCAPKS 1 only.
		// Repeated names in one list leave the last version seen. Both lists must be non-null, as
		// the for-each loops would otherwise throw.
		for(TableLoadInfoXml key : capkList){
			StringBuilder sb = new StringBuilder();
			if(tableLoadObject.acquire.size() > 0){
				for(Request.RequestTableLoad.Acquire acquire : tableLoadObject.acquire){
					sb.append('\n').append(acquire.name).append('\n');
				}

				// Presence is tested against all existing names, each set between newlines, so only
				// an exactly equal name counts as present, and that entry is updated.
				if(!sb.toString().contains('\n' + key.getAcquirer() + '\n')){

					Request.RequestTableLoad.Acquire acquire = new Request.RequestTableLoad.Acquire();
					acquire.name = key.getAcquirer();
					acquire.vCAPKS = key.getVersion();

					tableLoadObject.addAcquirer(acquire);
				}else{
					for(Request.RequestTableLoad.Acquire acquire : tableLoadObject.acquire){
						if(acquire.name.equals(key.getAcquirer())){
							acquire.vCAPKS = key.getVersion();
						}
					}
				}
			}else{

				Request.RequestTableLoad.Acquire acquire = new Request.RequestTableLoad.Acquire();
				acquire.name = key.getAcquirer();
				acquire.vCAPKS = key.getVersion();

				tableLoadObject.addAcquirer(acquire);
			}
		}

		// Same merge as the CAPK loop but writing vAIDS, so an acquirer already created from a
		// CAPK entry gets its AID version filled in rather than a second entry.
		for(TableLoadInfoXml key : aidList){
			StringBuilder sb = new StringBuilder();
			if(tableLoadObject.acquire.size() > 0){
				for(Request.RequestTableLoad.Acquire acquire : tableLoadObject.acquire){
					sb.append('\n').append(acquire.name).append('\n');
				}

				if(!sb.toString().contains('\n' + key.getAcquirer() + '\n')){

					Request.RequestTableLoad.Acquire acquire = new Request.RequestTableLoad.Acquire();
					acquire.name = key.getAcquirer();
					acquire.vAIDS = key.getVersion();

					tableLoadObject.addAcquirer(acquire);


				}else{
					for(Request.RequestTableLoad.Acquire acquire : tableLoadObject.acquire){
						if(acquire.name.equals(key.getAcquirer())){
							acquire.vAIDS = key.getVersion();
						}
					}
				}
			}else{
				Request.RequestTableLoad.Acquire acquire = new Request.RequestTableLoad.Acquire();
				acquire.name = key.getAcquirer();
				acquire.vAIDS = key.getVersion();

				tableLoadObject.addAcquirer(acquire);
			}

		}
		// Acquirer order follows first appearance, CAPK list first, then acquirers seen only in
		// the AID list.
		return tableLoadObject;
	}

	/**
	 * Builds the transaction request and picks the card branch from the runtime type of
	 * getDataCardResponse: GoOnChipResponse gives an emv card, TypedResponse gives a typed card,
	 * and anything else is handled as stripe with card cast to CardStripe, which throws
	 * ClassCastException for any other card type.
	 */
	public static Object makeTransactionObject(Context context, InitialDataInfo initialDataInfo, TransactionDataInfo transactionDataInfo, UserResponse userResponse, Card card, GetDataCardResponse getDataCardResponse, GetTerminalResponse getTerminalResponse, Product product, GetDataCardInfo getDataCardInfo) throws TransactionException{
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", initialDataInfo.getLanguage());
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss", initialDataInfo.getLanguage());
		sdfDate.setTimeZone(initialDataInfo.getTimeZone());
		sdfTime.setTimeZone(initialDataInfo.getTimeZone());

		Date date = new Date();
		Request.RequestTransaction transactionObject = new Request.RequestTransaction();

		// Increment happens before getCount at the count assignment, so the request carries the
		// already raised value.
		GWXmlUtil.incrementCountRequest(context);
		transactionObject.codBranch = userResponse.getCodBranch();
		transactionObject.keyVersion = new PublicKeySource(context).load().version;
		transactionObject.language = initialDataInfo.getLanguage().toString().substring(0, 2);

		transactionObject.count = getCount(context);

		transactionObject.modelOfTerminal.value = getTerminalResponse.getModelOfTerminal();
		transactionObject.firmware = getTerminalResponse.getFirmWare();
		transactionObject.libraryVersion = getTerminalResponse.getLibraryVersion();
		transactionObject.terminalMaker = getTerminalResponse.getMakerTerminal();

		// String.valueOf(12.0) gives "12.0", which ends with ".0", so "12.00" is sent; 12.5 stays
		// "12.5" and 10.25 stays "10.25", since only a trailing ".0" is padded.
		transactionObject.amount = String.valueOf(transactionDataInfo.getDoubleValue()).endsWith(".0") ? transactionDataInfo.getDoubleValue() + "0" : String.valueOf(transactionDataInfo.getDoubleValue());
		transactionObject.logicalNumber = userResponse.getTerminalLogicalNumber();
		transactionObject.installments = product.getInstalments();
		transactionObject.productId = product.getId();
		transactionObject.application = product.getType().getApplication();
		transactionObject.acquirer = product.getAcquirer();
		transactionObject.dateTime = sdfDate.format(date)+"T"+sdfTime.format(date);
		transactionObject.splitMode = transactionDataInfo.getSplitMode();

		// The chip branch also casts getDataCardInfo to GoOnChipInfo inside the content call, so
		// chip responses must be paired with that request info type.
		if (getDataCardResponse instanceof  GoOnChipResponse) {
			boolean printPin;
			// The first receipt flag is true when the PIN was verified either offline or online.
			printPin = ((GoOnChipResponse) getDataCardResponse).isPinOffilineVerified() || ((GoOnChipResponse) getDataCardResponse).isPinOnline();

			transactionObject.receiptRequest = new Request.Receipt(printPin, getDataCardResponse.isPaperSign(), initialDataInfo.isNeedReceipt());
			Request.CardRequest cardRequest = makeChipTransactionObject();
			cardRequest.content = makeChipContent(context, (GoOnChipResponse) getDataCardResponse, card, (GoOnChipInfo) getDataCardInfo, product);
			transactionObject.card = cardRequest;
		}
		else if (getDataCardResponse instanceof TypedResponse) {
			transactionObject.receiptRequest = new Request.Receipt(true, true, initialDataInfo.isNeedReceipt());
			Request.CardRequest cardRequest = makeTypedObject(card);
			cardRequest.content = makeTypedContent(context, card, product);
			transactionObject.card = cardRequest;
		}
		else{
			// PIN is required if either the product demands it for stripe cards or the card itself
			// signals it; the second receipt flag is the inverse, so exactly one of the two is
			// true.
			boolean needPin;
			needPin = product.stripeRequestPin || ((CardStripe) card).needPin();
			// makeStripeContent includes the PIN block and KSN only when the card itself needs a
			// PIN, so a PIN required only by the product still sets this receipt flag but sends no
			// PIN block.
			transactionObject.receiptRequest = new Request.Receipt(needPin, !needPin, initialDataInfo.isNeedReceipt());

			Request.CardRequest cardRequest = makeStripeTransactionObject(card);
			cardRequest.content = makeStripeContent(context, getDataCardResponse, card, product);

			transactionObject.card = cardRequest;
		}
		return transactionObject;
	}

	/**
	 * Stripe content includes track 2, the optional CVV, holder name, expiration, PAN data and,
	 * when the card needs a PIN, the encrypted PIN and key serial number.
	 */
	private static String makeStripeContent(Context context, GetDataCardResponse getDataCardResponse, Card card, Product product) {
		Request.CardContent cardContent = new Request.CardContent();

		cardContent.track2.encrypted = card.isPanEncrypted();

		cardContent.track2.value = card.getStripeTwo();

		// A null CVV leaves the CVV element as CardContent creates it; only a non-null value gets
		// a status.
		if (((CardStripe) card).getCvv() != null) {
			String cvv = ((CardStripe) card).getCvv();
			cardContent.cvv = new Request.Cvv(cvv);

			// "000" maps to UNREADABLE, an empty string to NO_EXISTS and any other value to
			// EXISTS.
			cardContent.cvv.cvvStatus = cvv.equals("000") ? Request.CvvStatus.UNREADABLE : (cvv.equals("") ? Request.CvvStatus.NO_EXISTS : Request.CvvStatus.EXISTS);
		}

		cardContent.brand = product.getCardBrand();
		cardContent.cardHolderName = card.getCardHolderName().trim();
		// Example: a card expiration of "2512" becomes "25/12" after the slash is inserted and
		// "12/25" after the two halves are swapped; values shorter than four characters throw
		// StringIndexOutOfBoundsException.
		cardContent.expirationDate = card.getAplicationExpirationData().substring(0, 4);
		cardContent.expirationDate = cardContent.expirationDate.substring(0, 2) + "/" + card.getAplicationExpirationData().substring(2, 4);

		cardContent.expirationDate = cardContent.expirationDate.split("/")[1] + "/" + cardContent.expirationDate.split("/")[0];

		cardContent.pan.encrypted = card.isPanEncrypted();
		cardContent.pan.value = card.getPanEncrypted() == null ? card.getPan() : card.getPanEncrypted();
		cardContent.panMasked.value = card.getPanMasked();
		cardContent.pan.length = card.getLengthPan();

		// The PIN block and KSN are sent together, taken from the same card-data response.
		if (((CardStripe) card).needPin()) {
			cardContent.pin = getDataCardResponse.getPinCripted();
			cardContent.ksn = getDataCardResponse.getKeySerialNumber();
		}

		// Authentication is "online" exactly when a PIN was captured above, keeping the flag
		// consistent with the presence of the PIN block.
		cardContent.authentication = ((CardStripe) card).needPin() ? "online" : "offline";

		return encryptXml(context, toXML(cardContent).replace("</cardContent>", "").replace("<cardContent>", ""));
	}

	/**
	 * Typed content has no track 2, holder name or PIN, and always reports online authentication.
	 */
	private static String makeTypedContent(Context context, Card card, Product product){
		Request.CardContent cardContent = new Request.CardContent();
		if(((CardTyped)card).getCvv() != null){
			String cvv = ((CardTyped) card).getCvv();
			cardContent.cvv = new Request.Cvv(cvv);
			cardContent.cvv.cvvStatus = cvv.equals("000") ? Request.CvvStatus.UNREADABLE : (cvv.equals("")? Request.CvvStatus.NO_EXISTS : Request.CvvStatus.EXISTS);
		}
		// Typed expiration is copied unchanged, without the YYMM to MM/YY swap applied to stripe
		// and chip cards.
		cardContent.expirationDate = ((CardTyped)card).getAplicationExpirationData();
		cardContent.pan.value = card.getPanEncrypted() == null ? card.getPan() : card.getPanEncrypted();
		cardContent.panMasked.value = card.getPanMasked();

		cardContent.brand = product.getCardBrand();
		cardContent.pan.length = card.getLengthPan();
		cardContent.pan.encrypted = card.isPanEncrypted();
		cardContent.authentication = "online";

		return encryptXml(context, toXML(cardContent).replace("</cardContent>", "").replace("<cardContent>", ""));
	}

	/**
	 * Chip content adds the PAN sequence number, the encrypted PIN, the KSN and the EMV TLV, and
	 * derives the application name and AID from the TLV; card must be a CardChip for the cast
	 * below.
	 */
	private static String makeChipContent(Context context, GoOnChipResponse getDataCardResponse, Card card, GoOnChipInfo getDataCardInfo, Product product) throws  TransactionException {
		Request.CardContent cardContent = new Request.CardContent();

		cardContent.brand = product.getCardBrand();

		cardContent.track2.encrypted = card.isPanEncrypted();

		cardContent.track2.value = card.getStripeTwo();

		cardContent.cardHolderName = card.getCardHolderName().trim();
		cardContent.expirationDate = card.getAplicationExpirationData().substring(0, 4);
		cardContent.expirationDate = cardContent.expirationDate.substring(0, 2) + "/" + card.getAplicationExpirationData().substring(2, 4);

		cardContent.expirationDate = cardContent.expirationDate.split("/")[1] + "/" + cardContent.expirationDate.split("/")[0];

		cardContent.pan.encrypted = card.isPanEncrypted();
		cardContent.pan.value = card.getPanEncrypted() == null ? card.getPan() : card.getPanEncrypted();
		cardContent.panMasked.value = card.getPanMasked();
		cardContent.pan.length = card.getLengthPan();

		cardContent.panSequenceNumber = ((CardChip)card).getPanSequenceNumber();

		cardContent.pin = getDataCardResponse.getPinCripted();
		cardContent.authentication = getDataCardResponse.isPinOnline() ? "online" : "offline";
		cardContent.ksn = getDataCardResponse.getKeySerialNumber();
		// Tags "9F12", "50" and "4F" are read before any stripping below, so aid and
		// applicationName keep their values even if those tags are then removed from the TLV that
		// is sent.
		String applicationName = new CTLV().getValueTLVByTag(getDataCardResponse.getTlvData(), "9F12");
		String tagLabel = new CTLV().getValueTLVByTag(getDataCardResponse.getTlvData(), "50");
		String aid = new CTLV().getValueTLVByTag(getDataCardResponse.getTlvData(), "4F");

		// Tags not requested by the caller are stripped from the TLV sent to the server
		if(!new CTLV().hasTag(getDataCardInfo.getTlvData(), "9F12"))
			getDataCardResponse.setTlvData(new CTLV().removeTag(getDataCardResponse.getTlvData(), "9F12"));
		if(!new CTLV().hasTag(getDataCardInfo.getTlvData(), "50"))
			getDataCardResponse.setTlvData(new CTLV().removeTag(getDataCardResponse.getTlvData(), "50"));
		if(!new CTLV().hasTag(getDataCardInfo.getTlvData(), "4F"))
			getDataCardResponse.setTlvData(new CTLV().removeTag(getDataCardResponse.getTlvData(), "4F"));

		cardContent.aid = aid;
		// The regex matches only strings made entirely of ASCII characters; a missing or non-ASCII
		// "9F12" value falls back to the "50" value, and the chosen value is passed through
		// toASCII.
		cardContent.applicationName = StringFomatUtilKt.toASCII((applicationName == null || !applicationName.matches("\\A\\p{ASCII}*\\z")) ? tagLabel : applicationName);
		// The TLV is read after stripping, so only tags the caller asked for in getDataCardInfo
		// survive among the three handled above.
		cardContent.tlv = getDataCardResponse.getTlvData();


		return encryptXml(context, toXML(cardContent).replace("</cardContent>", "").replace("<cardContent>", ""));
	}

	/**
	 * Returns null when serialization throws, after printing the stack trace; callers here
	 * immediately call replace on the result.
	 */
	public static String toXML(Object object){
		String result = null;
		Serializer serializer;
		try {
			// A new Persister is built per call; its Matcher routes every enum type to
			// EnumTransformUtil and returns null for other types so the library's default
			// transforms apply.
			serializer = new Persister(new Matcher() {
				@SuppressWarnings("rawtypes")
				@Override
				public Transform match(Class type) {
					if (type.isEnum()) {
						return new EnumTransformUtil(type);
					}
					return null;
				}
			});
			StringWriter writer = new StringWriter();
			serializer.write(object, writer);
			result = writer.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * card must be a CardTyped; only the fallback flag is copied from it.
	 */
	public static Request.CardRequest makeTypedObject(Card card){
		Request.CardRequest cardRequest = new Request.CardRequest();
		cardRequest.type = "typed";
		cardRequest.fallback = ((CardTyped)card).isFallback();
		return cardRequest;
	}

	/**
	 * card must be a CardStripe; whether it reports a chip and whether this is a fallback read are
	 * both forwarded.
	 */
	public static Request.CardRequest makeStripeTransactionObject(Card card){
		Request.CardRequest cardRequest = new Request.CardRequest();
		cardRequest.hasChip = ((CardStripe)card).hasChip();
		cardRequest.fallback = ((CardStripe)card).isFallback();
		cardRequest.type = "stripe";
		return cardRequest;
	}

	/**
	 * Chip requests always report hasChip true and set no fallback flag.
	 */
	public static Request.CardRequest makeChipTransactionObject(){
		Request.CardRequest cardRequest = new Request.CardRequest();
		cardRequest.type = "emv";
		cardRequest.hasChip = true;
		return cardRequest;
	}

	/**
	 * Only the numeric response code is used to pick the error value.
	 */
	public static ServiceErrorEnum convertGateWayResponse(Response response){
		return ServiceErrorEnum.parseErrorTKKP(response.code);
	}

	/**
	 * Flattens the table-load response into one TableLoadInfoXml per table, each tagged with its
	 * acquirer, table type, group version and update flag. Example: an acquirer with two AID
	 * tables and one CAPK table yields three entries, AIDs first.
	 */
	public static List<TableLoadInfoXml> convertToTableLoadXml(Response.ResponseTableLoad responseTableLoad){
		List<TableLoadInfoXml> tableLoadList = new ArrayList<>();
		for (Response.ResponseTableLoad.TableLoad.Acquirer acquirer : responseTableLoad.tableLoad.acquirer) {
			// Null or empty table lists are skipped, but acquirer.aids and acquirer.capks
			// themselves must be non-null.
			if(acquirer.aids.tables != null && acquirer.aids.tables.size() > 0) {
				for (Table table : acquirer.aids.tables) {
					TableLoadInfoXml aid = new TableLoadInfoXml();
					aid.setVersion(acquirer.aids.version);
					aid.setAcquirer(acquirer.name);
					aid.setTypeOfTable(TableLoadInfo.TypeOfTable.AID);
					aid.setUpdate(acquirer.aids.update);
					aid.addTable(table.getText());
					tableLoadList.add(aid);
				}
			}
			if(acquirer.capks.tables != null && acquirer.capks.tables.size() > 0) {
				for (Table table : acquirer.capks.tables) {
					TableLoadInfoXml capk = new TableLoadInfoXml();
					capk.setVersion(acquirer.capks.version);
					capk.setAcquirer(acquirer.name);
					capk.setUpdate(acquirer.capks.update);
					capk.setTypeOfTable(TableLoadInfo.TypeOfTable.CAPK);
					capk.addTable(table.getText());
					tableLoadList.add(capk);
				}
			}
		}
		return tableLoadList;
	}

	/**
	 * Maps a transaction response to TransactionResponse, also checking the general table-load
	 * timestamp against the stored user record as a side effect.
	 */
	public static TransactionResponse convertToTransactionResponse(Context context, Response.ResponseTransaction responseTransaction){
		CLog.e(responseTransaction.toString());

		TransactionResponse transactionResponse = new TransactionResponse();
		UserSource userSource = new UserSource(context);
		UserResponse userResponse = userSource.getUserResponse();
		Log.e("TAG", "timestmapl old:"+userResponse.getTimeStamp());
		Log.e("TAG", "timestmapl new:"+responseTransaction.generalLoadTimestamp);
		// A non-empty timestamp that differs from the stored one clears the stored table-load date
		// and saves the user record; a null generalLoadTimestamp throws here.
		if(!responseTransaction.generalLoadTimestamp.equals("")){
			if(!userResponse.getTimeStamp().equals(responseTransaction.generalLoadTimestamp)){
				userResponse.setDateTableLoad("");
				userSource.updateUserResponse(userResponse);
			}
		}
		// Any non-zero code returns a NOT_FINISHED result carrying whatever EMV data, EMV code and
		// display lines could be copied.
		if(responseTransaction.code != 0) {
			try{
				transactionResponse.setTlvData(responseTransaction.emvData);


				transactionResponse.setCardBrandResponse(responseTransaction.emvCode);
			}catch (Exception e){
				e.printStackTrace();
			}
			// Failures while copying EMV data above are swallowed, but a failure copying the
			// display lines, for example a null display, makes the method return null.
			try{
				transactionResponse.setMsgDisplay(responseTransaction.display.lines);

				transactionResponse.setStatus(TransactionResponse.TransactionStatus.NOT_FINISHED);

				return transactionResponse;
			}catch (Exception e){
				return null;
			}
		}

		// Acquirer, authorization code and ec are optional and stay unset when the
		// additional-information block is absent.
		if(responseTransaction.aditionalInformation != null) {
			transactionResponse.setAcquirer(responseTransaction.aditionalInformation.acquirer);

			transactionResponse.setAuthCode(responseTransaction.aditionalInformation.authCode);

			transactionResponse.setEc(responseTransaction.aditionalInformation.ec);
		}

		transactionResponse.setTlvData(responseTransaction.emvData);

		transactionResponse.setTransactionId(responseTransaction.tid);

		transactionResponse.setCardBrandResponse(responseTransaction.emvCode);

		transactionResponse.setCardBrand(responseTransaction.cardBrand);

		transactionResponse.setDate(responseTransaction.dateTime);

		transactionResponse.setMsgDisplay(responseTransaction.display.lines);

		transactionResponse.setStatus(TransactionResponse.TransactionStatus.FINISHED);
		return transactionResponse;
	}

	/**
	 * Confirmation content for stripe cards carries only PAN data, brand and MM/YY expiration,
	 * with no track, CVV or PIN.
	 */
	private static String makeConfirmationStripeContent(Context context, Card card, Product product){
		Request.CardContentConfirmation cardContentConfirmation = new Request.CardContentConfirmation();
		cardContentConfirmation.pan = new Request.CardContent.Pan();
		cardContentConfirmation.pan.value = card.getPanEncrypted() == null ? card.getPan() : card.getPanEncrypted();
		cardContentConfirmation.pan.length = card.getLengthPan();
		cardContentConfirmation.pan.encrypted = card.isPanEncrypted();
		cardContentConfirmation.brand = product.cardBrand;
		cardContentConfirmation.expirationDate = card.getAplicationExpirationData().substring(0, 4);
		cardContentConfirmation.expirationDate = cardContentConfirmation.expirationDate.substring(0, 2) + "/" + card.getAplicationExpirationData().substring(2, 4);

		cardContentConfirmation.expirationDate = cardContentConfirmation.expirationDate.split("/")[1] + "/" + cardContentConfirmation.expirationDate.split("/")[0];

		return encryptXml(context, toXML(cardContentConfirmation).replace("</cardContent>", "").replace("<cardContent>", ""));
	}

	private static String makeConfirmationTypedContent(Context context, Card card, Product product){
		Request.CardContentConfirmation cardContentConfirmation = new Request.CardContentConfirmation();
		cardContentConfirmation.pan = new Request.CardContent.Pan();
		cardContentConfirmation.pan.value = card.getPanEncrypted() == null ? card.getPan() : card.getPanEncrypted();
		cardContentConfirmation.pan.length = card.getLengthPan();
		cardContentConfirmation.pan.encrypted = card.isPanEncrypted();
		cardContentConfirmation.brand = product.cardBrand;
		cardContentConfirmation.expirationDate = card.getAplicationExpirationData().substring(0, 4);
		cardContentConfirmation.expirationDate = cardContentConfirmation.expirationDate.substring(0, 2) + "/" + card.getAplicationExpirationData().substring(2, 4);

		cardContentConfirmation.expirationDate = cardContentConfirmation.expirationDate.split("/")[1] + "/" + cardContentConfirmation.expirationDate.split("/")[0];

		return encryptXml(context, toXML(cardContentConfirmation).replace("</cardContent>", "").replace("<cardContent>", ""));
	}

	/**
	 * Chip confirmation content adds the EMV data from the finish-chip step as tlv2 and the PAN
	 * sequence number; card must be a CardChip.
	 */
	private static String makeConfirmationChipContent(Context context, Card card, Product product, FinishChipResponse finishChipResponse){
		Log.e("CONFIRMATION", "makeConfirmationChipContent");
		Request.CardContentConfirmation cardContentConfirmation = new Request.CardContentConfirmation();
		cardContentConfirmation.pan = new Request.CardContent.Pan();
		cardContentConfirmation.pan.value = card.getPanEncrypted() == null ? card.getPan() : card.getPanEncrypted();
		cardContentConfirmation.pan.length = card.getLengthPan();
		cardContentConfirmation.pan.encrypted = card.isPanEncrypted();
		cardContentConfirmation.brand = product.cardBrand;
		// finishChipResponse is dereferenced here, so it must be non-null whenever the chip branch
		// is taken.
		cardContentConfirmation.tlv2 = finishChipResponse.getEmvData();
		cardContentConfirmation.expirationDate = card.getAplicationExpirationData().substring(0, 4);
		cardContentConfirmation.expirationDate = cardContentConfirmation.expirationDate.substring(0, 2) + "/" + card.getAplicationExpirationData().substring(2, 4);
		cardContentConfirmation.expirationDate = cardContentConfirmation.expirationDate.split("/")[1] + "/" + cardContentConfirmation.expirationDate.split("/")[0];
		cardContentConfirmation.panSequenceNumber = ((CardChip)card).getPanSequenceNumber();
		String content = encryptXml(context, toXML(cardContentConfirmation).replace("</cardContent>", "").replace("<cardContent>", ""));
		Log.e("CONFIRMATION", content);
		return content;
	}


	/**
	 * Builds the confirmation sent after the server answers a transaction, reusing the transaction
	 * id from transactionResponse and choosing content the same way as makeTransactionObject, by
	 * the runtime type of getDataCardResponse.
	 */
	public static Request.RequestConfirmation makeConfirmationTransactionObject(Context context, Product product, InitialDataInfo initialDataInfo, TransactionResponse transactionResponse, UserResponse userResponse, Card card, boolean deniedByCard, GetDataCardResponse getDataCardResponse, FinishChipResponse finishChipResponse, GetTerminalResponse getTerminalResponse, TransactionDataInfo transactionDataInfo){
		// These formatters use the device's default locale, and the time zone in initialDataInfo.
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
		sdfDate.setTimeZone(initialDataInfo.getTimeZone());
		sdfTime.setTimeZone(initialDataInfo.getTimeZone());
		Date date = new Date();

		Request.RequestConfirmation confirmation = new Request.RequestConfirmation();
		confirmation.codBranch = userResponse.getCodBranch();
		confirmation.language = initialDataInfo.getLanguage().toString().substring(0, 2);
		confirmation.tid = transactionResponse.getTransactionId();
		confirmation.logicalNumber = userResponse.getTerminalLogicalNumber();
		// Stripe and typed cards are always reported "approved"; any other card is "deniedByCard"
		// only when deniedByCard is true.
		confirmation.statusTransaction = ((card instanceof CardStripe || card instanceof CardTyped || !deniedByCard) ? "approved" : "deniedByCard");
		// Any card that is neither CardChip nor CardStripe is reported as "typed".
		confirmation.cardType = (card instanceof CardChip) ? "chip" : (card instanceof CardStripe) ? "stripe" : "typed";
		confirmation.amount = String.valueOf(transactionDataInfo.getDoubleValue()).endsWith(".0") ? transactionDataInfo.getDoubleValue() + "0" : String.valueOf(transactionDataInfo.getDoubleValue());
		confirmation.libraryVersion = getTerminalResponse.getLibraryVersion();
		confirmation.dateTime = sdfDate.format(date)+"T"+sdfTime.format(date);
		confirmation.splitMode = transactionDataInfo.getSplitMode();

		// Content is chosen by the response type while cardType above is chosen by the card class,
		// so the two must describe the same card for the casts in the helpers to succeed.
		if (getDataCardResponse instanceof GoOnChipResponse) {
			Request.CardRequest cardRequest = makeChipTransactionObject();
			cardRequest.content = makeConfirmationChipContent(context, card, product, finishChipResponse);
			confirmation.cardRequest = cardRequest;

		} else if (getDataCardResponse instanceof TypedResponse) {
			Request.CardRequest cardRequest = makeTypedObject(card);
			cardRequest.content = makeConfirmationTypedContent(context, card, product);
			confirmation.cardRequest = cardRequest;

		} else {
			Request.CardRequest cardRequest = makeStripeTransactionObject(card);
			cardRequest.content = makeConfirmationStripeContent(context, card, product);
			confirmation.cardRequest = cardRequest;
		}
		return confirmation;
	}

	/**
	 * Returns the response's own product list, with no filtering.
	 */
	public static List<Product> convertToProducts(Response.ResponseTableLoad responseTableLoad){
		return responseTableLoad.productLoad.products;
	}

	/**
	 * Uses no Context and no request counter; copy number and operation type are sent as their
	 * String.valueOf text.
	 */
	public static Request.RequestReceipt makeReceiptObject(InitialDataInfo initialDataInfo, ReceiptInfo receiptInfo, UserResponse userResponse){
		Request.RequestReceipt receipt = new Request.RequestReceipt();
		receipt.codBranch = userResponse.getCodBranch();
		receipt.language = initialDataInfo.getLanguage().toString().substring(0, 2);
		receipt.cellPhone = receiptInfo.getPhoneNumber();
		receipt.tid = receiptInfo.getTransactionId();
		receipt.copyId = String.valueOf(receiptInfo.getCopy());
		receipt.logicalNumber = userResponse.getTerminalLogicalNumber();
		receipt.operationId = String.valueOf(receiptInfo.getTypeOfTransaction());

		return receipt;
	}

	/**
	 * Read, add 2, write back; this sequence is not atomic, so concurrent callers could both read
	 * the same value.
	 */
	public static void incrementCountRequest(Context context){
		UserSource userSource = new UserSource(context);
		UserResponse userResponse = userSource.getUserResponse();
		userResponse.setCount(userResponse.getCount() + 2);
		userSource.updateUserResponse(userResponse);
	}

	/**
	 * Reads the stored count without changing it; callers here call incrementCountRequest first.
	 */
	public static int getCount(Context context){
		UserSource userSource = new UserSource(context);
		UserResponse userResponse = userSource.getUserResponse();
		return userResponse.getCount();
	}

	/**
	 * Loads the stored public key on every call and passes its value with the XML to
	 * Rsa.encryptWithKey.
	 */
	public static String encryptXml(Context context, String xml){
		PublicKeySource publicKeySource = new PublicKeySource(context);
		return Rsa.encryptWithKey(publicKeySource.load().value, xml);
	}

	/**
	 * Reads branch code and logical number from the stored user record; the transaction id comes
	 * from the split info's NSU.
	 */
	public static Request.RequestSplit makeSplit(Context context, SplitDataInfo splitDataInfo){
		UserSource userSource = new UserSource(context);
		UserResponse userResponse = userSource.getUserResponse();

		Request.RequestSplit requestSplit = new Request.RequestSplit();
		requestSplit.tid = splitDataInfo.getNsu();
		requestSplit.codBranch = userResponse.getCodBranch();
		requestSplit.logicalNumber = userResponse.getTerminalLogicalNumber();

		// One Split per merchant in list order, with the amount sent as String.valueOf of the
		// merchant's amount.
		for(Merchant merchant : splitDataInfo.getMerchantsToSplit()){
			Request.RequestSplit.Split split = new Request.RequestSplit.Split();
			split.affiliator = merchant.getAffiliator();
			split.document = merchant.getDocument();
			split.value = String.valueOf(merchant.getAmount());
			requestSplit.splits.add(split);
		}
		return requestSplit;
	}
}
