/*
 * Builds semicolon-separated request messages for initialization, tables, card transactions,
 * cancellations, receipts and reports, sends them to the payment gateway over a mutually
 * authenticated SSL socket, and parses the semicolon-separated replies. A caller sets the outgoing
 * text with setMessageToSend and picks the steps with setTag, runs the task so doInBackground
 * opens the socket and sends and/or reads one line, then reads the reply through
 * getMessageReceived. The socket is kept in a field shared by the send, receive, confirmation and
 * close methods, and a send or receive failure sets it to null. Transaction bodies are
 * RSA-encrypted with the embedded public key, and only the leading code stays readable.
 */
package br.com.midenor.easypayment.data.gateway;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import br.com.midenor.easypayment.R;
import br.com.midenor.easypayment.data.domain.request.FinishChipInfo;
import br.com.midenor.easypayment.data.domain.request.InitialDataInfo;
import br.com.midenor.easypayment.data.domain.request.ReceiptInfo;
import br.com.midenor.easypayment.data.domain.request.TransactionDataInfo;
import br.com.midenor.easypayment.data.domain.response.UserResponse;
import br.com.midenor.easypayment.data.domain.response.server.CancellationResponse;
import br.com.midenor.easypayment.data.domain.response.server.ReportResponse;
import br.com.midenor.easypayment.data.domain.response.server.TransactionResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.Card;
import br.com.midenor.easypayment.data.domain.response.terminal.CardChip;
import br.com.midenor.easypayment.data.domain.response.terminal.CardStripe;
import br.com.midenor.easypayment.data.domain.response.terminal.GetDataCardResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.GetTerminalResponse;
import br.com.midenor.easypayment.data.domain.response.terminal.GoOnChipResponse;
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;
import br.com.midenor.easypayment.enummeration.TypeOfRequestAmountEnum;
import br.com.midenor.easypayment.enummeration.TypeOfServiceGateway;
import br.com.midenor.easypayment.error.TransactionException;
import br.com.midenor.easypayment.security.Rsa;
import br.com.midenor.easypayment.util.CLog;
import br.com.midenor.easypayment.util.CTLV;

import java.io.InputStream;
import java.io.PrintStream;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Gateway that exchanges semicolon separated messages with the TKPP server over an SSL socket.
 */
public class GateWayCSV extends GateWayBase {

	/** Public key used to encrypt the transaction data sent to the gateway. */
	private static final String GATEWAY_PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\nMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAz/AxXUw1ICbHVjiqOz74\ndiPBp2LUzxAeUgqEFbAWI7PGWXbfLZs6XtM5YuBcrhbi1OLFDoxqTNW2FljloB1v\naVZ5/cEOMjsxPyXpWpDra0dDVwRY+ioMCwU9Av2eXph6Cl6nPp9tOKKEdEc849jZ\nVPJ2GGlIa8rt9KlwZxTUwMIsMfkXrv6fP8TQtZi4VuM3uF6++C94IAMtvNHiApYE\n1g2RGWDTPn7OkMR6PCAIjo1aKP1tUCNy2WPDAa/63Rqg2ja5T8PM+F9e4f4trLKF\nqZdBPYbewAiCuD/O9p9zUE3bnttXCI1RPy29h2TToC9UVsh7E/8FcByeqIYUndNR\nn5gN/KDe1DzLv0IYfIdcBQno2CBdZneN2odDrJVcCGoV7j51tqv2hpn9pPe6NW1L\nIr2qdQ3n7eleElkbGHps+iXOzl7W8Z+GkHcp9F+UdijAXlt5HV1hIPZnrqnDGIET\nEdXhrPn8XkognkjTY1HD5Pzp4wpOHksChJPni8NJXZgHPpOQcyOvOSHFKqhP45Dp\nMCxzuzUaTbwhC5xZxLpgrtJCJsEVHmXvKOOni+rOuNXOfAsOXcZHjJWCLIf2umpW\nuW3XC4lympaZ1RmIg3/nOcblU/cQ4rVKxzOiMw6yUNpTYHMLD2/FlhzpwMRZhb+M\nRXeTjr+MJ6ytNIq+puR+iqsCAwEAAQ==\n-----END PUBLIC KEY-----";

	/**
	 * Separator used when building every outgoing message; the parsers below split on a literal
	 * ";" instead of reading this field.
	 */
	private String separetor = ";";
	/**
	 * Shared by sendMessage, receiveMessage, senConfirmation and closeCommunication; a failed send
	 * or receive sets it to null without closing it, so later calls on this instance fail at once.
	 */
	private SSLSocket sslSocket;

	/**
	 * Must be set through setTag before the task runs: a null value makes the switch throw
	 * NullPointerException, which the TransactionException catch does not handle.
	 */
	private TypeOfServiceGateway typeOfServiceGateway;
	private String messageToSend;
	/**
	 * Holds the single reply line; it stays null when the chosen steps did not read anything,
	 * which makes getMessageReceived throw.
	 */
	private String messageReceived;


	public GateWayCSV(Context context, InitialDataInfo initialData) {
		super(context, initialData);
	}

	/**
	 * Each branch opens a fresh socket and overwrites the field. Only SEND_RECEIVE_CLOSE closes
	 * it, so the other modes leave it open for senConfirmation or an explicit closeCommunication.
	 * A failure is returned as the task result and success returns null.
	 */
	@Override
	protected Object doInBackground(Object... params) {

		try {
			if (Looper.getMainLooper() == null) {
				Looper.prepare();
			}

			switch (typeOfServiceGateway) {
				case RECEIVE:
					sslSocket = openCommunication();
					messageReceived = receiveMessage();
					break;
				case SEND:
					sslSocket = openCommunication();
					sendMessage();
					break;
				case SEND_RECEIVE:
					sslSocket = openCommunication();
					sendMessage();
					messageReceived = receiveMessage();
					break;
				case SEND_RECEIVE_CLOSE:
					sslSocket = openCommunication();
					sendMessage();
					messageReceived = receiveMessage();
					closeCommunication();
					break;
				default:
					// Any tag value other than the four handled above ends here.
					throw new TransactionException(ServiceErrorEnum.NULL_SERVICE);
			}
		} catch (TransactionException e) {
			e.printStackTrace();
			// The failure is the task's result, so the caller learns the message was not sent.
			return e;
		}
		return null;
	}

	public void setMessageToSend(String messageToSend) {
		this.messageToSend = messageToSend;
	}

	@Override
	public String getMessageReceived() throws TransactionException {
        // A null reply means no receive step ran or it failed, and that is reported as
        // INVALID_ERROR.
        if (messageReceived != null) {
            return messageReceived;
        } else {
            throw new TransactionException(ServiceErrorEnum.INVALID_ERROR);
        }
    }

	@Override
	public void setTag(TypeOfServiceGateway tag) {
		this.typeOfServiceGateway = tag;
	}

    /**
     * Open a ssl communication with the gate way.
     *
     * @return The socket created.
     * @throws TransactionException if the socket can't be created.
     */
	protected synchronized SSLSocket openCommunication() throws TransactionException {

        try {

            InputStream keyInFile;

            // API 16 and later load the keystore from one raw resource, and older versions load it
            // from another.
            if (Build.VERSION.SDK_INT >= 16)
                keyInFile = context.getResources().openRawResource(R.raw.novo);
            else
                keyInFile = context.getResources().openRawResource(R.raw.novov1);

            char[] passphrase = "<KEYSTORE_PASSWORD>".toCharArray();

            System.setProperty("javax.net.ssl.keyStorePassword","<KEYSTORE_PASSWORD>");

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // The same keystore supplies the client key through the key manager and the trusted
            // certificates through the trust manager.
            keyStore.load(keyInFile, passphrase);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(keyStore, "<KEYSTORE_PASSWORD>".toCharArray());

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
            // Server certificates are checked only against the entries of this keystore, not the
            // platform's default trust store.
            trustManagerFactory.init(keyStore);

            // TLSv1.2 exists from API 16 on; below it the older keystore goes with plain TLS.
            SSLContext context = SSLContext.getInstance(Build.VERSION.SDK_INT >= 16 ? "TLSv1.2" : "TLS");
            TrustManager[] trust = trustManagerFactory.getTrustManagers();

            // A null SecureRandom makes the context use its default source of randomness.
            context.init(kmf.getKeyManagers(), trust, null);
            SSLSocketFactory ssf = context.getSocketFactory();

            SSLSocket socket;

            // An explicit environment must have the form "host:port", for example "gw:4443" gives
            // host "gw" and port 4443; with no colon, index 1 throws and the catch reports
            // SOCKET_CREATION_FAIL.
            if (initialDataInfo.getUrlEnvironment() == null) {
                // Without an explicit environment, the configured environment's address is used
                // with the fixed port 1337.
                socket = (SSLSocket) ssf.createSocket(initialDataInfo.getEnvironmentOfTkpp().getEnviromentAddress(), 1337);
            } else {
                int port = Integer.parseInt(initialDataInfo.getUrlEnvironment().split(":")[1]);
                String host = initialDataInfo.getUrlEnvironment().split(":")[0];
                CLog.e("Enviroment selected: " + initialDataInfo.getUrlEnvironment());
                socket = (SSLSocket) ssf.createSocket(host, port);
            }

            // The handshake runs here so that certificate or protocol errors show up as
            // SOCKET_CREATION_FAIL instead of at the first write.
            socket.startHandshake();
            return socket;

        } catch (Exception e) {
            e.printStackTrace();
            throw new TransactionException(ServiceErrorEnum.SOCKET_CREATION_FAIL);
        }

    }

	@Override
	protected void sendMessage() throws TransactionException {
		try {
			if (sslSocket != null) {
				// ISO-8859-1 writes each character as one byte, and print adds no line terminator
				// after the message.
				PrintStream printStream = new PrintStream(sslSocket.getOutputStream(), true, "ISO-8859-1");
				printStream.print(messageToSend);
			} else {
				throw new TransactionException(ServiceErrorEnum.MESSAGE_NOT_RECEIVED);
			}
		} catch (Exception e) {
			// The catch turns every failure, including the null-socket case above, into
			// MESSAGE_NOT_SENT and drops the socket reference.
			sslSocket = null;
			throw new TransactionException(ServiceErrorEnum.MESSAGE_NOT_SENT);
		}
	}

	@Override
	protected String receiveMessage() throws TransactionException {

		try {

			if (sslSocket != null) {
				// The reply is taken as exactly one line; nextLine throws if the stream ends
				// first, and the catch reports that as MESSAGE_NOT_RECEIVED.
				Scanner in = new Scanner(sslSocket.getInputStream());
				return in.nextLine();
			} else {
				throw new TransactionException(ServiceErrorEnum.MESSAGE_NOT_RECEIVED);
			}

		} catch (Exception e) {
			sslSocket = null;
			e.printStackTrace();
			throw new TransactionException(ServiceErrorEnum.MESSAGE_NOT_RECEIVED);
		}
	}

	@Override
	public void closeCommunication() {
		try {
			// Close errors are only printed, and the field keeps pointing at the closed socket.
			if (sslSocket != null) {
				sslSocket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public ServiceErrorEnum convertGateWayResponse(String response, String requestPrefix) {
		// Compares the reply header with the first two characters of the request code, then reads
		// field 1 as the numeric result. For example, request code "040" gives "04", and the reply
		// "041;000;…" passes and maps code 0. A non-numeric field 1, a reply with one field or a
		// prefix under two characters throws.
		String[] splitedResponse = response.split(";");
		String headerPrefix = requestPrefix.substring(0, 2);

		if (splitedResponse[0].contains(headerPrefix)) {
			return ServiceErrorEnum.parseErrorTKKP(Integer.parseInt(splitedResponse[1]));
		} else {
			return ServiceErrorEnum.INVALIDPROTOCOL;
		}
	}

	public String makeInicializationMessage(GetTerminalResponse terminalResponse, InitialDataInfo data) {

		// Produces, for example, "010;<serial>;<user register>", because the enum's toString
		// yields its numeric code.
		return TkppConstants.INICIALIZE + separetor + terminalResponse.getSerialNumber()
				+ separetor + data.getUserRegister();
	}

	public String makeTableMessage(UserResponse userResponse) {
		// Sends the logical terminal number with the two stored timestamps so the server can
		// decide which tables to return.
		return TkppConstants.TABLE + separetor + userResponse.getTerminalLogicalNumber()
				+ separetor + userResponse.getTimeStampAID() + separetor + userResponse.getTimeStampCapk();
	}

	@Override
	public String makeTransactionMessage(Context context, GetDataCardResponse getDataCardResponse, UserResponse userResponse, Card card, TransactionDataInfo info) {

		// Chip data is recognised by its runtime type and everything else is treated as magnetic
		// stripe. Only the body after "040;" is encrypted.
		if (getDataCardResponse instanceof GoOnChipResponse) {
			GoOnChipResponse goOnChipResponse = (GoOnChipResponse) getDataCardResponse;
			CLog.w("\tChip transaction message created");
			return TkppConstants.TRANSACTION + separetor
					+ Rsa.encryptWithKey(GATEWAY_PUBLIC_KEY, makeChipTransactionMessage(goOnChipResponse, userResponse, card, info));
		}

		CLog.w("\tStripe transaction message created");
		return TkppConstants.TRANSACTION + separetor
				+ Rsa.encryptWithKey(GATEWAY_PUBLIC_KEY, makeStripeTransactionMessage(getDataCardResponse, userResponse, card, info));
	}

	@Override
	public String makeCancellationMessage(Context context, UserResponse userResponse, TransactionResponse transactionResponse) {
        CLog.e(transactionResponse.toString());
		// The cancellation references the logical terminal and the id returned by the earlier
		// transaction reply.
		return TkppConstants.CANCELLATION + separetor + userResponse.getTerminalLogicalNumber() + separetor + transactionResponse.getTransactionId();
	}

	@Override
	public String makeSmsMessage(Context context, UserResponse userResponse, ReceiptInfo receiptInfo) {
		// Receipt request: terminal, transaction id, copy identifier, receipt type identifier and
		// destination phone number, in that order.
		return TkppConstants.RECEIPT + separetor + userResponse.getTerminalLogicalNumber() +
				separetor + receiptInfo.getTransactionId() + separetor + receiptInfo.getCopy().getReceiptIdentify() +
				separetor + receiptInfo.getTypeOfTransaction().getReceiptTypeIdentifier() + separetor+receiptInfo.getPhoneNumber();
	}

	@Override
	protected String makeChipTransactionMessage(GoOnChipResponse goOnChipResponse, UserResponse userResponse, Card card, TransactionDataInfo info) {

		// New formatters are made on each call and set to the configured time zone, giving a
		// timestamp of the form yyyy-MM-ddTHH:mm:ss.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm:ss");

		dateFormat.setTimeZone(this.initialDataInfo.getTimeZone());
		hourFormat.setTimeZone(this.initialDataInfo.getTimeZone());

		// One Date feeds both formatters, so the date and the hour come from the same instant.
		Date date = new Date();

		String logicNumber = userResponse.getTerminalLogicalNumber();
		String currentDate = dateFormat.format(date);
		String currentHour = hourFormat.format(date);
        String pinCripted = goOnChipResponse.getPinCripted();

        CTLV ctlv = new CTLV();

        // TLV data without the tag 84 (dedicated file name)
        String tlvWithoutTag84 = ctlv.removeTag(goOnChipResponse.getTlvData(), "84");

        boolean hasPinOfflineVerified = goOnChipResponse.isPinOffilineVerified();

        // Verification mode is "6" when the PIN was verified offline, and then the PIN block and
        // key serial number are left out; otherwise it is "5" followed by both. The card must be a
        // CardChip, or the cast near the end throws ClassCastException. The TLV data without tag
        // 84 is the last field.
        return logicNumber + separetor + currentDate + "T" + currentHour + separetor + (hasPinOfflineVerified ? "6" : "5")
                + separetor + (hasPinOfflineVerified ? "" : pinCripted + separetor)
                + (hasPinOfflineVerified ? "" :
                goOnChipResponse.getKeySerialNumber() + separetor) + card.getCardHolderName().trim() + separetor
                + card.getStripeTwo() + separetor + card.getPan().trim() + separetor
                + card.getAplicationExpirationData() + separetor + info.getTypeOfTransactionEnum().getGateWayValue() + separetor + info.getInstalmentsString() +
                separetor + info.getAmmount() + separetor + ((CardChip) card).getPanSequenceNumber() + separetor + tlvWithoutTag84;

	}

	@Override
	protected String makeStripeTransactionMessage(GetDataCardResponse getDataCardResponse, UserResponse userResponse, Card card, TransactionDataInfo info) {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm:ss");

		dateFormat.setTimeZone(this.initialDataInfo.getTimeZone());
		hourFormat.setTimeZone(this.initialDataInfo.getTimeZone());

		Date date = new Date();

		String logicNumber = userResponse.getTerminalLogicalNumber();
		String currentDate = dateFormat.format(date);
		String currentHour = hourFormat.format(date);
		String typeOfTransaction = "";
		String cvv = "";

		// The card must be a CardStripe, or this cast throws ClassCastException.
		CardStripe stripe = (CardStripe) card;

		// Type code from the PIN and CVV flags: PIN with CVV gives 2, PIN only gives 1, CVV only
		// gives 3, and neither gives 4.
		if (stripe.needPin())
			if (stripe.hasCvv())
				typeOfTransaction = "2";
			else
				typeOfTransaction = "1";
		else
		if (stripe.hasCvv())
			typeOfTransaction = "3";
		else
			typeOfTransaction = "4";

		cvv = stripe.getCvv();
		// A missing or empty CVV is sent as "000", so the field is never blank.
		if (cvv == null || cvv.equals(""))
			cvv = "000";

        // The PIN block and key serial number fields are present only when the stripe needs a PIN,
        // and the last field is "1" for a fallback read and "0" otherwise.
        return logicNumber + separetor + currentDate + "T" + currentHour + separetor + typeOfTransaction + separetor + (stripe.needPin() ? getDataCardResponse.getPinCripted() + separetor : "") + (stripe.needPin() ? getDataCardResponse.getKeySerialNumber() + separetor : "") + card.getCardHolderName() +
                separetor + card.getStripeTwo() + separetor + card.getPan().trim() + separetor + card.getAplicationExpirationData() + separetor + info.getTypeOfTransactionEnum().getGateWayValue() + separetor + info.getInstalmentsString() + separetor + info.getAmmount() + separetor + cvv
                + separetor + ((stripe.isFallback() ? "1" : "0"));

	}

    @Override
	public TransactionResponse convertTransactionResponse(String response) {

        CLog.w("\tGateway reponse message: " + response);

		// String.split drops trailing empty fields, so a reply ending in empty fields has fewer
		// entries and takes the missing-index paths below. A reply with no field 1 throws out of
		// this method.
		String[] splitedResponse = response.split(";");
		TransactionResponse transactionResponse = new TransactionResponse();

		// Result "000" is an approval: fields 2 to 5 hold the brand response, transaction id, date
		// and trading name, and fields 12 and 13 are optional.
		if (splitedResponse[1].equals("000")) {

			transactionResponse.setCardBrandResponse(splitedResponse[2]);
			transactionResponse.setTransactionId(splitedResponse[3]);
			transactionResponse.setDate(splitedResponse[4]);
			transactionResponse.setCompanyTradingName(splitedResponse[5]);

			try {
				// A reply shorter than 13 fields leaves the card brand as an empty string.
				transactionResponse.setCardBrand(splitedResponse[12]);
			} catch (Exception e) {
				transactionResponse.setCardBrand("");
			}
			transactionResponse.setStatus(TransactionResponse.TransactionStatus.FINISHED);

			try {
				transactionResponse.setTlvData(splitedResponse[13]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return transactionResponse;
		}

		try {

			// Any other result is NOT_FINISHED with the brand response and TLV data. With fewer
			// than four fields, the outer catch returns null instead of a response.
			transactionResponse.setCardBrandResponse(splitedResponse[2]);
			transactionResponse.setTlvData(splitedResponse[3]);
			// The display list holds at most the single message from field 4, and it is set only
			// when that field exists.
			List<String> msgs = new ArrayList<>();
            try {
                msgs.add(splitedResponse[4]);
                transactionResponse.setMsgDisplay(msgs);
            } catch (Exception e) {
                // the display message is optional
            }

			transactionResponse.setStatus(TransactionResponse.TransactionStatus.NOT_FINISHED);
			return transactionResponse;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public FinishChipInfo convertFinishChipResponse(String response) {
		// The response text is ignored and an empty FinishChipInfo is returned.
		return new FinishChipInfo();
	}

	@Override
	public CancellationResponse convertCancellationResponse(String response, String transactionId) {

        CLog.w("\tCancelation response message: " + response);
		String[] splitedResponse = response.split(";");
		CancellationResponse cancellationResponse = new CancellationResponse();

		// Fields 2 and 3 hold the original and cancellation dates, field 1 is not read, and the id
		// comes from the caller rather than the reply.
		cancellationResponse.setDateOfTransaction(splitedResponse[2]);
		cancellationResponse.setDateOfCancellation(splitedResponse[3]);
		cancellationResponse.setTransactionId(transactionId);

		return cancellationResponse;
	}

	@Override
	public void senConfirmation() throws TransactionException {
		try {
			Log.e("TAG", "042");

			// Sends messageToSend again on the socket left open by an earlier doInBackground run;
			// it needs a Wi-Fi or mobile connection and a non-null socket. The finally block
			// closes the socket whether or not the send worked.
			if (haveNetworkConnection() && sslSocket != null) {

				PrintStream printStream = new PrintStream(sslSocket.getOutputStream(), true, "ISO-8859-1");
				printStream.print(this.messageToSend);
			} else {

				throw new TransactionException(ServiceErrorEnum.MESSAGE_NOT_SENT);
			}

		} catch (Exception e) {
			throw new TransactionException(ServiceErrorEnum.MESSAGE_NOT_SENT);
		} finally {
			closeCommunication();
		}
	}

	@Override
	public String convertInicializationResponse(String response) throws TransactionException {

		// Fixed-position parsing: characters 0–2 must be "011" and characters 4–6 must be "000",
		// and characters 8–15 are returned. For example, "011;000;ABCDEFGH" yields "ABCDEFGH",
		// while a reply shorter than 16 characters throws StringIndexOutOfBoundsException.
		if (!response.substring(0, 3).equals("011")) {
			throw new TransactionException(ServiceErrorEnum.INVALIDPROTOCOL);
		}

		if (!response.substring(4, 7).equals("000")) {
			throw new TransactionException(ServiceErrorEnum.INCIALIZATION_ERROR);
		}

		return response.substring(8, 16);
	}

	/**
	 * Message codes placed at the start of each request; toString returns the code, so string
	 * concatenation emits the digits rather than the constant's name.
	 */
	public enum TkppConstants {
		RECEIPT("050"), CANCELLATION("070"), TRANSACTION("040"), TABLE("030"), INICIALIZE("010"), REPORT("080");

		private final String code;

		TkppConstants(String code) {
			this.code = code;
		}

		@Override
		public String toString() {
			return this.code;
		}
	}

	private boolean haveNetworkConnection() {

		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();

		// Only networks whose type name is WIFI or MOBILE count, either one connected is enough,
		// and every other type is ignored.
		for (NetworkInfo ni : netInfo) {

			if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
				if (ni.isConnected()) {
					haveConnectedWifi = true;
				}
			}
			if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
				if (ni.isConnected()) {
					haveConnectedMobile = true;
				}
			}
		}

		return haveConnectedWifi || haveConnectedMobile;
	}

    @Override
    public String makeReportMessage(UserResponse response, TypeOfRequestAmountEnum typeOfRequestAmountEnum) {
        // The amount type is appended through its own toString, whatever text that enum defines.
        return TkppConstants.REPORT + separetor + response.getTerminalLogicalNumber() + separetor + typeOfRequestAmountEnum;
    }

    @Override
    public ReportResponse convertReportResponse(String response, TypeOfRequestAmountEnum typeOfRequestAmountEnum) {

        ReportResponse reportResponse = new ReportResponse();
        String[] splitedResponse = response.split(";");

        // DAILY_EXTRACT reads credit and debit amounts from fields 2 and 3, NEXT_ANTECIPT reads
        // one amount from field 2, and NEXT_PAYMENT reads today's and tomorrow's amounts from
        // fields 2 and 3; any other type returns an empty report.
        switch (typeOfRequestAmountEnum) {
            case DAILY_EXTRACT:
                reportResponse.setCreditAmount(splitedResponse[2]);
                reportResponse.setDebitAmmount(splitedResponse[3]);
                break;

            case NEXT_ANTECIPT:
                reportResponse.setAmmount(splitedResponse[2]);
                break;

            case NEXT_PAYMENT:
                reportResponse.setTodayAmmount(splitedResponse[2]);
                reportResponse.setTomorrowAmmount(splitedResponse[3]);
                break;
        }

        return reportResponse;
    }
}
