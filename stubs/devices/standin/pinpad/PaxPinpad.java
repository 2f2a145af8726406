/*
 * Stand-in for the PAX pinpad (D230-style) that easypayment drives with ABECS-style "BC" commands,
 * over a Bluetooth RFCOMM socket (CommunicateBluetooth) or under garbeno_2's USB framing
 * (CommunicateSerial). It reads the frames the SDK writes, SYN CMD (LLL param)* ETB CRC, and answers
 * each one in a single write: SYN CMD STATUS(3) [LLL DATA] ETB CRC (CRC-16/XMODEM, high byte first).
 * Answers are computed from the command and from what the pinpad was set up with: identity, the card
 * held to it, the PIN the user types, the card's decisions, and one-shot failure statuses.
 */
package standin.pinpad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PaxPinpad {

    private static final char SYN = 0x16, ETB = 0x17, CAN = 0x18;
    private static final HexFormat HEX = HexFormat.of().withUpperCase();
    private static final Map<String, PaxPinpad> ATTACHED = new ConcurrentHashMap<>();

    /** The card held to the pinpad: inserted (chip) or swiped (stripe). Fields may be changed freely. */
    public static class Card {
        public boolean chip;
        public String pan, expiry /* YYMM */, serviceCode, holder;
        public String panSequence = "01", aid = "A0000000041010", label = "CREDITO", appIndex = "01", country = "076";

        public static Card chip(String pan, String expiry, String holder) {
            return card(true, pan, expiry, "201", holder);
        }

        public static Card stripe(String pan, String expiry, String holder) {
            return card(false, pan, expiry, "101", holder);
        }

        private static Card card(boolean chip, String pan, String expiry, String serviceCode, String holder) {
            Card card = new Card();
            card.chip = chip;
            card.pan = pan;
            card.expiry = expiry;
            card.serviceCode = serviceCode;
            card.holder = holder;
            return card;
        }
    }

    /** What the card decides in GOC (first generate AC). */
    public enum Decision { APPROVE_OFFLINE, GO_ONLINE, DECLINE }

    /** One command received: its 3-letter code ("CAN" for the abort byte) and its parameters. */
    public static class Command {
        public final String code;
        public final List<String> params;

        Command(String code, List<String> params) {
            this.code = code;
            this.params = params;
        }

        @Override
        public String toString() {
            return code + params;
        }
    }

    private String maker = "PAX", model = "D230", firmware = "1.00.00", specVersion = "1.08", serial = "53470001";
    private volatile Card card;
    private volatile String pin = "1234";
    private volatile Decision decision = Decision.GO_ONLINE;
    private volatile boolean denyAtFinish;
    private volatile boolean reachable = true;
    private final Map<String, String> failNext = new ConcurrentHashMap<>();

    private final List<Command> commands = new CopyOnWriteArrayList<>();
    private final List<String> displayed = new CopyOnWriteArrayList<>();
    private List<String> tables = new ArrayList<>(), loading;
    private String tableTimestamp = "", loadingTimestamp; // TLI param: acquirer id(2) + timestamp

    // Transaction state: date/time from the last GCR, the rest from the last GOC.
    private String date, time, amount = "000000000000", cashback = "000000000000", tvr = "0000000000", unpredictable = "00000000";
    private boolean pinOnline;
    private int atc, ksnCounter;

    public void setIdentity(String maker, String model, String firmware, String specVersion, String serial) {
        this.maker = maker;
        this.model = model;
        this.firmware = firmware;
        this.specVersion = specVersion;
        this.serial = serial;
    }

    /** The card held to the pinpad; null: none (GCR then answers 013, user cancel). */
    public void setCard(Card card) {
        this.card = card;
    }

    /** The PIN the user types (default "1234"); null: the user cancels the PIN entry (013). */
    public void setPin(String pin) {
        this.pin = pin;
    }

    public void setDecision(Decision decision) {
        this.decision = decision;
    }

    /** The card refuses the transaction at FNC (second generate AC) whatever the host said. */
    public void setDenyAtFinish(boolean denyAtFinish) {
        this.denyAtFinish = denyAtFinish;
    }

    /** The next command with this code answers only this status, e.g. failNext("GCR", "060"). */
    public void failNext(String code, String status) {
        failNext.put(code, status);
    }

    /** false: Bluetooth connections to the pinpad fail (sockets opened from now on). */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    public List<Command> getCommands() {
        return commands;
    }

    public List<String> getDisplayed() {
        return displayed;
    }

    public synchronized List<String> getTables() {
        return new ArrayList<>(tables);
    }

    public synchronized String getTableTimestamp() {
        return tableTimestamp;
    }

    /** Serves one link: a daemon thread reads the host's frames and writes the replies. */
    public void serve(InputStream fromHost, OutputStream toHost) {
        Thread thread = new Thread(() -> {
            try {
                for (int b = fromHost.read(); b != -1; b = fromHost.read()) {
                    if (b == CAN) {
                        commands.add(new Command("CAN", List.of())); // abort: not answered
                    }
                    if (b != SYN) {
                        continue;
                    }
                    StringBuilder frame = new StringBuilder();
                    for (b = fromHost.read(); b != ETB; b = fromHost.read()) {
                        if (b == -1) {
                            return;
                        }
                        frame.append((char) b);
                    }
                    fromHost.read(); // CRC, not checked (the host never checks ours either)
                    fromHost.read();
                    String reply = answer(frame.toString());
                    if (reply != null) {
                        toHost.write(frame(reply));
                        toHost.flush();
                    }
                }
            } catch (IOException e) {
                // link closed
            }
        }, "pax-pinpad");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A Robolectric Bluetooth device for this pinpad (the adapter is enabled). Each RFCOMM socket the
     * code opens on it is served by this pinpad; the test runs with
     * {@code @Config(shadows = PaxPinpad.DeviceShadow.class)}.
     */
    public BluetoothDevice attachBluetooth(String name, String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        if (!(Shadow.extract(device) instanceof DeviceShadow)) {
            throw new IllegalStateException("run the test with @Config(shadows = PaxPinpad.DeviceShadow.class)");
        }
        Shadows.shadowOf(device).setName(name);
        ATTACHED.put(mac, this);
        return device;
    }

    /** BluetoothDevice shadow that hands out a fresh socket per call, served by the attached pinpad. */
    @Implements(BluetoothDevice.class)
    public static class DeviceShadow extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            PaxPinpad pinpad = ATTACHED.get(device.getAddress());
            if (pinpad == null) {
                return super.createRfcommSocketToServiceRecord(uuid);
            }
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ShadowBluetoothSocket link = Shadow.extract(socket);
            if (pinpad.reachable) {
                pinpad.serve(link.getOutputStreamSink(), link.getInputStreamFeeder());
            } else {
                socket.close(); // connect() on a closed shadow socket throws this exception
                link.setConnectException(new IOException("connect failed"));
            }
            return socket;
        }
    }

    private synchronized String answer(String frame) {
        String code = frame.substring(0, Math.min(3, frame.length()));
        List<String> params = new ArrayList<>();
        for (int i = 3; i < frame.length(); ) {
            int length;
            try {
                length = Integer.parseInt(frame.substring(i, i + 3));
            } catch (RuntimeException e) {
                params.add(frame.substring(i)); // not a length: keep the rest as one parameter
                break;
            }
            params.add(frame.substring(i + 3, Math.min(frame.length(), i + 3 + length)));
            i += 3 + length;
        }
        commands.add(new Command(code, params));
        String p = params.isEmpty() ? "" : params.get(0);
        if (code.equals("CLO")) {
            return null;
        }
        String failure = failNext.remove(code);
        if (failure != null) {
            return code + failure;
        }
        try {
            switch (code) {
                case "OPN":
                case "RMC":
                    return code + "000";
                case "DSP":
                    displayed.add(p.trim());
                    return "DSP000";
                case "GIN":
                    return reply(code, String.format("%-20s%-19s %-20s%-4s%16s%8s", maker, model, firmware, specVersion, "", serial));
                case "TLI":
                    loading = new ArrayList<>();
                    loadingTimestamp = p.substring(2);
                    return "TLI000";
                case "TLR":
                    if (loading == null) {
                        return "TLR011";
                    }
                    loading.add(p);
                    return "TLR000";
                case "TLE":
                    if (loading == null) {
                        return "TLE011";
                    }
                    tables = loading;
                    tableTimestamp = loadingTimestamp;
                    loading = null;
                    return "TLE000";
                case "GCR":
                    return getCard(p);
                case "GOC":
                    return goOnChip(p, params.get(1));
                case "GPN":
                    return getPin(p);
                case "FNC":
                    return finishChip(p, params.get(1));
                case "ENB":
                    return encryptBuffer(p);
                default:
                    return code + "018"; // PP_NOFUNC
            }
        } catch (RuntimeException e) {
            return code + "011"; // PP_INVPARM: malformed parameters
        }
    }

    // GCR param: acquirer(2) application(2) amount(12) date yyMMdd time HHmmss tableStamp "00"
    private String getCard(String p) {
        date = p.substring(16, 22);
        time = p.substring(22, 28);
        Card c = card;
        if (c == null) {
            return "GCR013";
        }
        String track1 = "B" + c.pan + "^" + c.holder + "^" + c.expiry + c.serviceCode + "000000000000";
        String track2 = c.pan + "=" + c.expiry + c.serviceCode + "0000000000000";
        track1 = track1.substring(0, Math.min(76, track1.length()));
        track2 = track2.substring(0, Math.min(37, track2.length()));
        // The offsets PinPadFunctions.getCardResponse reads; the data ends in digits, so no trim shortens it.
        String data = (c.chip ? "03" : "00") + "0" + (c.chip ? c.appIndex : "00") + "0000"
                + String.format("%02d%-76s%02d%-37s", track1.length(), track1, track2.length(), track2)
                + "000" + " ".repeat(104) + "00" // no track 3
                + String.format("%-19s%2s%-16s%3s%-26.26s%s%02d%29s%3s", c.pan, c.panSequence, c.label, c.serviceCode,
                c.holder, c.expiry, lastDay(c.expiry), "", c.country);
        return reply("GCR", data);
    }

    // GOC p1: amount(12) cashback(12) blacklist onlineOnly pinRequired mode keyIndex(2) workingKey
    // riskManagement floorLimit(8) targetPercent(2) threshold(8) maxTargetPercent(2) "000"; p2: LLL + tags
    private String goOnChip(String p1, String p2) {
        Card c = card;
        if (c == null) {
            return "GOC043"; // PP_NOCARD
        }
        int keyLength = p1.length() - 54;
        keyLength = keyLength == 16 || keyLength == 48 ? keyLength : 32;
        String key = p1.substring(30, 30 + keyLength);
        boolean pinRequired = p1.charAt(26) == '1';
        if (pinRequired && pin == null) {
            return "GOC013";
        }
        amount = p1.substring(0, 12);
        cashback = p1.substring(12, 24);
        long floorLimit = Long.parseLong(p1.substring(31 + keyLength, 39 + keyLength), 16);
        tvr = Long.parseLong(amount) > floorLimit ? "0000008000" : "0000000000";
        pinOnline = pinRequired;
        atc++;
        unpredictable = String.format("%08X", ThreadLocalRandom.current().nextInt());
        String[] cid = {"40", "80", "00"}; // TC, ARQC, AAC
        String[] digit = {"0", "2", "1"};
        String tlv = tlv(p2.substring(3), emv(c, cid[decision.ordinal()], null));
        return reply("GOC", digit[decision.ordinal()] + "0000" + (pinOnline ? "1" : "0")
                + (pinOnline ? pinBlock(c.pan, key) + ksn(p1.charAt(27)) : "0".repeat(36))
                + String.format("%03d", tlv.length() / 2) + tlv);
    }

    // GPN: mode(1) keyIndex(2) workingKey panLength(2) pan(19, space padded) "10412" two display lines
    private String getPin(String p) {
        for (int keyLength : new int[]{48, 32, 16}) {
            if (p.startsWith("10412", keyLength + 24)) {
                if (pin == null) {
                    return "GPN013";
                }
                String pan = p.substring(keyLength + 5, keyLength + 24).trim();
                return reply("GPN", pinBlock(pan, p.substring(3, 3 + keyLength)) + ksn(p.charAt(0)));
            }
        }
        return "GPN011";
    }

    // FNC p1: commStatus(1, "0" = host answered) issuerType(1) ARC(2) LLL hostTlv "000"; p2: LLL + tags
    private String finishChip(String p1, String p2) {
        Card c = card;
        if (c == null) {
            return "FNC043";
        }
        String arc = p1.substring(2, 4);
        String result = denyAtFinish || p1.charAt(0) != '0' ? "1" : arc.equals("00") ? "0" : "2";
        atc++;
        String tlv = tlv(p2.substring(3), emv(c, result.equals("0") ? "40" : "00", arc));
        return reply("FNC", result + String.format("%03d", tlv.length() / 2) + tlv + "00"); // "00": no 9F5B
    }

    // ENB: mode(1) keyIndex workingKey(32 or 48 hex) data(16 hex), read from the end
    private String encryptBuffer(String p) {
        String data = p.substring(p.length() - 16), rest = p.substring(0, p.length() - 16);
        int keyLength = rest.length() >= 50 ? 48 : rest.length() >= 34 ? 32 : 16;
        return reply("ENB", encrypt(rest.substring(rest.length() - keyLength), HEX.parseHex(data)));
    }

    /** The card's EMV data as tag -> hex value, for the current transaction. */
    private Map<String, String> emv(Card c, String cid, String arc) {
        Map<String, String> t = new HashMap<>();
        t.put("4F", c.aid);
        t.put("84", c.aid);
        t.put("9F06", c.aid);
        t.put("50", hex(c.label));
        t.put("9F12", hex(c.label));
        t.put("5F20", hex(c.holder));
        t.put("9F0B", hex(c.holder));
        t.put("5A", evenF(c.pan));
        t.put("57", evenF(c.pan + "D" + c.expiry + c.serviceCode + "0000000000"));
        t.put("5F24", c.expiry + String.format("%02d", lastDay(c.expiry)));
        t.put("5F34", c.panSequence);
        t.put("5F28", "0" + c.country);
        t.put("5F2A", "0986");
        t.put("9F1A", "0076");
        t.put("82", "5800");
        t.put("9C", "00");
        t.put("9A", date != null ? date : "000000");
        t.put("9F21", time != null ? time : "000000");
        t.put("9F02", amount);
        t.put("9F03", cashback);
        t.put("95", tvr);
        t.put("9B", "E800");
        t.put("9F10", "06010A03A0B800");
        t.put("9F27", cid);
        t.put("9F26", HEX.formatHex(sha256(c.pan + amount + atc + unpredictable + cid), 0, 8));
        t.put("9F36", String.format("%04X", atc));
        t.put("9F37", unpredictable);
        t.put("9F33", "E0F8C8");
        t.put("9F34", pinOnline ? "420300" : "1F0300");
        t.put("9F35", "22");
        t.put("9F1E", hex(String.format("%8.8s", serial)));
        t.put("9F09", "0002");
        t.put("9F41", String.format("%08d", atc));
        if (arc != null) {
            t.put("8A", hex(arc));
        }
        return t;
    }

    /** TLV (one-byte lengths) of the requested tags the card has; pairs that are not hex are skipped. */
    private static String tlv(String requested, Map<String, String> values) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i + 2 <= requested.length(); ) {
            String tag = requested.substring(i, i + 2).toUpperCase();
            i += 2;
            if (!tag.matches("[0-9A-F]{2}")) {
                continue;
            }
            if ((Integer.parseInt(tag, 16) & 0x1F) == 0x1F) { // multi-byte tag: more bytes while bit 8 is set
                String next;
                do {
                    next = requested.substring(i, i + 2).toUpperCase();
                    tag += next;
                    i += 2;
                } while ((Integer.parseInt(next, 16) & 0x80) != 0);
            }
            String value = values.get(tag);
            if (value != null) {
                out.append(tag).append(String.format("%02X", value.length() / 2)).append(value);
            }
        }
        return out.toString();
    }

    /** ISO 9564 format 0 PIN block of the typed PIN and the PAN, encrypted under the working key. */
    private String pinBlock(String pan, String key) {
        byte[] pinField = HEX.parseHex((String.format("0%X", pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
        byte[] panField = HEX.parseHex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            pinField[i] ^= panField[i];
        }
        return encrypt(key, pinField);
    }

    /** DUKPT modes ("2", "3") give a key serial number whose counter grows per use; others 20 zeros. */
    private String ksn(char mode) {
        return mode == '2' || mode == '3' ? String.format("FFFF%08X%08X", serial.hashCode(), ++ksnCounter) : "0".repeat(20);
    }

    /** DESede/ECB of 8 bytes: a 16-byte key is used as K1K2K1, a 24-byte one as is, 8 bytes as single DES. */
    private static String encrypt(String keyHex, byte[] data) {
        byte[] key = HEX.parseHex(keyHex), key24 = new byte[24];
        for (int i = 0; i < 24; i++) {
            key24[i] = key[i % key.length];
        }
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"));
            return HEX.formatHex(cipher.doFinal(data));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String reply(String code, String data) {
        return code + "000" + String.format("%03d", data.length()) + data;
    }

    /** SYN payload ETB CRC. */
    static byte[] frame(String payload) {
        int crc = crc(payload + ETB);
        return (SYN + payload + ETB + (char) (crc >> 8) + (char) (crc & 0xFF)).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static int crc(String text) {
        int crc = 0;
        for (char ch : text.toCharArray()) {
            crc ^= ch << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    private static int lastDay(String yymm) {
        return YearMonth.of(2000 + Integer.parseInt(yymm.substring(0, 2)), Integer.parseInt(yymm.substring(2, 4))).lengthOfMonth();
    }

    private static String hex(String text) {
        return HEX.formatHex(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String evenF(String digits) {
        return digits.length() % 2 == 0 ? digits : digits + "F";
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.ISO_8859_1));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
