// Stand-in for the TKPP payment gateway: the XML web service that easypayment's GateWayXml posts
// to (/Initialization, /GeneralLoad, /Transaction, /Confirmation, /Cancellation, /Sms, /Split).
// Plain HTTP on 127.0.0.1; every answer is computed from the request, from catalogue.xml (beside
// this file) and from what earlier calls left behind. Card data arrives RSA-encrypted under the
// key this gateway hands out in <keyLoad>; PagSeguro card data also 3DES-chained under a working key.
package standin.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Gateway {

    /** A sale the gateway answered; status APPROVED, REFUSED, CONFIRMED, DENIED_BY_CARD or CANCELLED. */
    public static class Sale {
        public final String tid, logicalNumber, productId, acquirer, amount, maskedPan, brand, expiry;
        public volatile String status;

        Sale(String tid, String logicalNumber, String productId, String acquirer, String amount,
             String maskedPan, String brand, String expiry, String status) {
            this.tid = tid; this.logicalNumber = logicalNumber; this.productId = productId;
            this.acquirer = acquirer; this.amount = amount; this.maskedPan = maskedPan;
            this.brand = brand; this.expiry = expiry; this.status = status;
        }

        @Override
        public String toString() {
            return "tid " + tid + " " + amount + " " + brand + " " + maskedPan + " exp " + expiry
                    + " product " + productId + " (" + acquirer + ") " + status;
        }
    }

    public record Confirmation(String tid, String status) {}
    public record Cancellation(String tid, String amount, String dateTime) {}
    public record Sms(String phone, String tid, String copy, String operation) {}
    public record Split(String tid, List<String> merchants, List<String> values) {}

    private final String catalogue, timestamp, keyText, keyVersion;
    private final BigDecimal amountLimit;
    private final List<String> refusedPans = new ArrayList<>();
    private final Map<String, String> branches = new HashMap<>();       // user register -> codBranch
    private final Map<String, String> acquirers = new HashMap<>();      // productId -> acquirer
    private final Map<String, byte[]> workingKeys = new HashMap<>();    // keyId -> 3DES key (24 bytes)
    private final KeyPair rsa;
    private final Map<String, String> logicalNumbers = new LinkedHashMap<>(); // register/serial -> logical
    private final Map<String, String> terminals = new HashMap<>();      // logical -> register
    private final List<Sale> sales = new ArrayList<>();
    private final List<Confirmation> confirmations = new ArrayList<>();
    private final List<Cancellation> cancellations = new ArrayList<>();
    private final List<Sms> smsReceipts = new ArrayList<>();
    private final List<Split> splits = new ArrayList<>();
    private HttpServer server;

    /** Reads catalogue.xml from the classpath beside this class, else from stubs/devices/standin/gateway/. */
    public Gateway() throws Exception {
        this(read());
    }

    private Gateway(String catalogueXml) throws Exception {
        catalogue = catalogueXml;
        timestamp = tag(catalogue, "timestamp");
        amountLimit = new BigDecimal(attr(catalogue, "refuse", "amountAbove"));
        for (Matcher m = find("<refusedPan>(\\d+)</refusedPan>", catalogue); m.find(); ) refusedPans.add(m.group(1));
        for (Matcher m = find("<user register=\"(\\d+)\" codBranch=\"(\\d+)\"/>", catalogue); m.find(); )
            branches.put(m.group(1), m.group(2));
        for (Matcher m = find("(?s)<product .*?</product>", catalogue); m.find(); )
            acquirers.put(tag(m.group(), "productId"), tag(m.group(), "acquirer"));
        for (Matcher m = find("<workingKey keyId=\"(\\w+)\" challenge=\"\\w+\">(\\w+)</workingKey>", catalogue); m.find(); ) {
            byte[] k = HexFormat.of().parseHex(m.group(2)), k24 = Arrays.copyOf(k, 24);
            if (k.length == 16) System.arraycopy(k, 0, k24, 16, 8);
            workingKeys.put(m.group(1), k24);
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        rsa = generator.generateKeyPair();
        keyText = Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded());
        keyVersion = String.valueOf(keyText.hashCode() & 0x7fffffff);
    }

    private static String read() throws IOException {
        try (InputStream in = Gateway.class.getResourceAsStream("catalogue.xml")) {
            if (in != null) return new String(in.readAllBytes(), UTF_8);
        }
        return Files.readString(Path.of("stubs/devices/standin/gateway/catalogue.xml"));
    }

    public Gateway start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** Base URL for InitialDataInfo.setEnvironmentOfTkpp(env, url). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Map<String, String> getLogicalNumbers() { return new LinkedHashMap<>(logicalNumbers); }
    public synchronized List<Sale> getSales() { return new ArrayList<>(sales); }
    public synchronized List<Confirmation> getConfirmations() { return new ArrayList<>(confirmations); }
    public synchronized List<Cancellation> getCancellations() { return new ArrayList<>(cancellations); }
    public synchronized List<Sms> getSmsReceipts() { return new ArrayList<>(smsReceipts); }
    public synchronized List<Split> getSplits() { return new ArrayList<>(splits); }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), body = new String(exchange.getRequestBody().readAllBytes(), UTF_8), reply;
        try {
            String logical = tag(body, "logicalNumber");
            if (!path.equals("/Initialization") && !terminals.containsKey(logical))
                reply = reply(6, "", "TERMINAL NAO ASSOCIADO");
            else reply = switch (path) {
                case "/Initialization" -> initialization(body);
                case "/GeneralLoad" -> generalLoad(body);
                case "/Transaction" -> transaction(body, logical);
                case "/Confirmation" -> confirmation(body);
                case "/Cancellation" -> cancellation(body);
                case "/Sms" -> sms(body);
                case "/Split" -> split(body);
                default -> null;
            };
        } catch (Exception e) {
            e.printStackTrace();
            reply = reply(4, "", "ERRO NO GATEWAY");
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        System.out.println("gateway " + path + ": " + reply.substring(0, reply.indexOf('>') + 1));
        byte[] out = reply.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private String initialization(String body) {
        String register = tag(body, "document"), branch = branches.get(register);
        if (branch == null) return reply(5, "<codBranch>0000</codBranch>", "DOCUMENTO NAO CADASTRADO");
        String key = register + "/" + tag(body, "serialNumber"), logical = logicalNumbers.get(key);
        if (logical == null) logicalNumbers.put(key, logical = String.valueOf(10000001 + logicalNumbers.size()));
        terminals.put(logical, register);
        return reply(0, "<codBranch>" + branch + "</codBranch><logicalNumber>" + logical + "</logicalNumber>",
                "TERMINAL " + logical);
    }

    private String generalLoad(String body) {
        if (timestamp.equals(tag(body, "timestamp")) && keyVersion.equals(tag(body, "keyVersion")))
            return reply(202, "", "TABELAS JA ATUALIZADAS");
        return reply(0, "<timestamp>" + timestamp + "</timestamp>" + section("productLoad") + section("establishmentLoad")
                + section("tableLoad") + "<keyLoad version=\"" + keyVersion + "\">" + keyText + "</keyLoad>", "TABELAS CARREGADAS");
    }

    private String transaction(String body, String logical) throws Exception {
        String productId = tag(body, "productId"), acquirer = acquirers.get(productId), card = decrypt(body);
        if (acquirer == null) return reply(21, "", "PRODUTO INVALIDO");
        String pan = body.contains("<PagSeguroEncryption") ? pagSeguroPan(body, tag(card, "panMasked")) : tag(card, "pan");
        if (pan == null) return reply(26, "", "CRIPTOGRAMA INVALIDO");
        BigDecimal amount = new BigDecimal(tag(body, "amount"));
        // Whether a sale is approved depends here only on the catalogue's amount limit and its
        // list of refused PANs. No acquirer or issuer decides, as one would for a real sale. For
        // example, with amountAbove 100.00, an amount of 100.01 gets code 27 whatever the card.
        int code = amount.compareTo(amountLimit) > 0 ? 27 : refusedPans.contains(pan) ? 26 : 0;
        Sale sale = new Sale(String.valueOf(1001 + sales.size()), logical, productId, acquirer, amount.toPlainString(),
                mask(pan), pan.startsWith("4") ? "visa" : pan.startsWith("5") ? "mastercard" : "outra",
                tag(card, "expirationDate"), code == 0 ? "APPROVED" : "REFUSED");
        sales.add(sale);
        if (code != 0)
            return reply(code, "<tid>" + sale.tid + "</tid><emvCode>05</emvCode><emvData>8A023035</emvData>",
                    code == 27 ? "VALOR ACIMA DO LIMITE" : "TRANSACAO NEGADA");
        // This value is only the first 8 bytes of a SHA-256 digest of the tid and PAN, made with
        // no key, so no card could verify it. A real issuer computes its EMV authentication
        // response under keys it shares with the card, from the card's own cryptogram.
        String arpc = HexFormat.of().withUpperCase().formatHex(Arrays.copyOf(java.security.MessageDigest
                .getInstance("SHA-256").digest((sale.tid + pan).getBytes(UTF_8)), 8));
        String auth = arpc.substring(0, 6);
        return reply(0, "<tid>" + sale.tid + "</tid><emvCode>00</emvCode><emvData>910A" + arpc + "3030</emvData>"
                + "<cardBrand>" + sale.brand + "</cardBrand><dateTime>" + now() + "</dateTime>"
                + "<generalLoadTimestamp>" + timestamp + "</generalLoadTimestamp><receipt><EC>" + branches.get(terminals.get(logical))
                + "</EC><authCode>" + auth + "</authCode><acquirerAlias>" + acquirer + "</acquirerAlias></receipt>"
                + (wantsReceipt(body) ? receipts("VENDA", sale, "AUT " + auth) : ""), "TRANSACAO APROVADA");
    }

    private String confirmation(String body) throws Exception {
        Sale sale = sale(tag(body, "tid"));
        if (sale == null) return reply(29, "", "TRANSACAO NAO ENCONTRADA");
        if (!sale.status.equals("APPROVED") || !mask(tag(decrypt(body), "pan")).equals(sale.maskedPan))
            return reply(16, "", "CONFIRMACAO INVALIDA");
        sale.status = "approved".equals(tag(body, "statusTransaction")) ? "CONFIRMED" : "DENIED_BY_CARD";
        confirmations.add(new Confirmation(sale.tid, sale.status));
        return reply(0, "", "TRANSACAO CONFIRMADA");
    }

    private String cancellation(String body) {
        Sale sale = sale(tag(body, "tid"));
        if (sale == null || sale.status.equals("REFUSED")) return reply(29, "", "TRANSACAO NAO ENCONTRADA");
        if (sale.status.equals("CANCELLED")) return reply(703, "", "TRANSACAO JA CANCELADA");
        sale.status = "CANCELLED";
        Cancellation cancellation = new Cancellation(sale.tid, sale.amount, now());
        cancellations.add(cancellation);
        return reply(0, "<cid>" + (5000 + cancellations.size()) + "</cid><dateTime>" + cancellation.dateTime() + "</dateTime>"
                + (wantsReceipt(body) ? receipts("CANCELAMENTO", sale, "CANCELADA") : ""), "TRANSACAO CANCELADA");
    }

    private String sms(String body) {
        Sale sale = sale(tag(body, "tid"));
        String phone = tag(body, "cellPhone");
        if (sale == null) return reply(29, "", "TRANSACAO NAO ENCONTRADA");
        if (phone == null || !phone.matches("\\d{10,13}")) return reply(22, "", "TELEFONE INVALIDO");
        smsReceipts.add(new Sms(phone, sale.tid, tag(body, "copyId"), tag(body, "operationId")));
        return reply(0, "", "RECIBO ENVIADO");
    }

    private String split(String body) {
        Sale sale = sale(tag(body, "tid"));
        if (sale == null || sale.status.equals("REFUSED") || sale.status.equals("CANCELLED"))
            return reply(29, "", "TRANSACAO NAO ENCONTRADA");
        List<String> merchants = new ArrayList<>(), values = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (Matcher m = find("(?s)<split>(.*?)</split>", body); m.find(); ) {
            merchants.add(tag(m.group(1), "affiliator") + "/" + tag(m.group(1), "document"));
            values.add(tag(m.group(1), "value"));
            total = total.add(new BigDecimal(tag(m.group(1), "value")));
        }
        if (total.compareTo(new BigDecimal(sale.amount)) > 0) return reply(27, "", "SPLIT ACIMA DA VENDA");
        splits.add(new Split(sale.tid, merchants, values));
        return reply(0, "", "SPLIT REGISTRADO");
    }

    /** The <card> CDATA: Base64 of RSA/ECB/PKCS1Padding blocks of the card XML (no root element). */
    private String decrypt(String body) throws Exception {
        byte[] in = Base64.getMimeDecoder().decode(find("(?s)<card[^>]*><!\\[CDATA\\[(.*?)]]>", body).results()
                .findFirst().orElseThrow().group(1));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i += 256) out.write(cipher.doFinal(in, i, Math.min(256, in.length - i)));
        return out.toString(UTF_8);
    }

    /**
     * <PagSeguroEncryption> is the pinpad's ENB chain (3DES, each block XORed with the previous
     * cryptogram) over random(8) + track2 after '='(8) + CVV padded with F to 5 nibbles and the middle
     * PAN digits(8) + ...; block 3 gives the digits the masked PAN hides. Null when they do not decrypt.
     */
    private String pagSeguroPan(String body, String masked) throws Exception {
        Matcher m = find("<PagSeguroEncryption keyId=\"(\\w+)\">(\\w+)</PagSeguroEncryption>", body);
        if (!m.find() || !workingKeys.containsKey(m.group(1)) || m.group(2).length() < 48) return null;
        byte[] c = HexFormat.of().parseHex(m.group(2));
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(workingKeys.get(m.group(1)), "DESede"));
        byte[] block = cipher.doFinal(c, 16, 8);
        for (int i = 0; i < 8; i++) block[i] ^= c[8 + i];
        String middle = HexFormat.of().withUpperCase().formatHex(block).substring(5, 5 + masked.length() - 10);
        return middle.matches("\\d+") ? masked.substring(0, 6) + middle + masked.substring(masked.length() - 4) : null;
    }

    private Sale sale(String tid) {
        return sales.stream().filter(s -> s.tid.equals(tid)).findFirst().orElse(null);
    }

    private String section(String name) {
        return find("(?s)<" + name + ">.*?</" + name + ">", catalogue).results().findFirst().orElseThrow().group();
    }

    private static String receipts(String title, Sale sale, String line) {
        return "<receipts><receipt id=\"1\">" + label("{ESTABLISHMENT_TRADING_NAME}") + label(title + " " + sale.brand.toUpperCase())
                + label(sale.maskedPan) + label("{CURRENCY TRANSACTION_FORMATTED_AMOUNT}") + label("TID " + sale.tid + " " + line)
                + "</receipt><printed>false</printed></receipts>";
    }

    private static String label(String value) {
        return "<label value=\"" + value + "\"/>";
    }

    private static boolean wantsReceipt(String body) {
        return find("<receipt [^>]*>true</receipt>", body).find();
    }

    /** code is required on every reply; one <kxorro> line, laid out as the pinpad's two 16-column rows. */
    private static String reply(int code, String elements, String message) {
        int cut = message.length() > 16 ? message.lastIndexOf(' ', 16) : -1;
        String text = cut < 0 ? message : String.format("%-16s%s", message.substring(0, cut), message.substring(cut + 1));
        return "<response code=\"" + code + "\">" + elements + "<display><kxorro>" + text + "</kxorro></display></response>";
    }

    private static String mask(String pan) {
        return pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    private static Matcher find(String regex, String text) {
        return Pattern.compile(regex).matcher(text);
    }

    /** Text of the first element with this exact name (attributes allowed), "" when empty, null when absent. */
    private static String tag(String xml, String name) {
        Matcher m = find("<" + name + "(?:\\s[^>]*)?(?:/>|>([^<]*)</" + name + ">)", xml);
        return m.find() ? (m.group(1) == null ? "" : m.group(1).trim()) : null;
    }

    private static String attr(String xml, String element, String attribute) {
        Matcher m = find("<" + element + "\\s[^>]*" + attribute + "=\"([^\"]*)\"", xml);
        return m.find() ? m.group(1) : null;
    }
}
