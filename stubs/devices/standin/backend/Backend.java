/*
 * Stand-in for the delivery backend's pagamentos/gateway/iniciarTransacaoViaMaquininha.php, which
 * TransactionSplitActivity.sendReceipt posts a sale's form to (HTTPRequest.Post): an HTTP server on
 * 127.0.0.1 (port given, 0 for any). It reads the form (the app's prefix fields, isOnline,
 * localTransactionId, amount, provedor) and answers the JSON sendReceipt reads: erro "0" with
 * erro_transacao "granted" (amount up to the limit it was set up with) or "denied" (above it), or
 * erro = the error text with erro_code 1 (no localTransactionId), 2 (amount not a positive number)
 * or 3 (the order, i.e. the prefix fields, was already granted). Other paths get 404. It keeps each
 * form it answered.
 */
package standin.backend;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Backend {
    public final List<Map<String, String>> forms = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> paid = new ArrayList<>();
    private final HttpServer server;

    public Backend(int port, long limit) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath(), body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> form = new LinkedHashMap<>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            Map<String, String> order = new LinkedHashMap<>(form);
            order.keySet().removeAll(List.of("isOnline", "localTransactionId", "amount", "provedor"));
            String tid = form.getOrDefault("localTransactionId", ""), answer;
            long amount;
            try { amount = Long.parseLong(form.getOrDefault("amount", "")); } catch (NumberFormatException e) { amount = 0; }
            if (!path.endsWith("/pagamentos/gateway/iniciarTransacaoViaMaquininha.php")) answer = null;
            else if (tid.isEmpty() || tid.equals("null")) answer = error("Transação sem identificador (localTransactionId)", 1);
            else if (amount <= 0) answer = error("Valor inválido: " + form.get("amount"), 2);
            else if (paid.contains(order)) answer = error("Pedido já pago: " + order, 3);
            else answer = "{\"erro\":\"0\",\"erro_transacao\":\"" + (amount <= limit && paid.add(order) ? "granted" : "denied") + "\"}";
            if (answer != null) forms.add(form);
            System.out.println("backend: POST " + path + " " + form + " -> " + (answer == null ? "404" : answer));
            byte[] out = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(answer == null ? 404 : 200, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        server.start();
    }

    private static String error(String text, int code) {
        return "{\"erro\":\"" + text + "\",\"erro_code\":\"" + code + "\"}";
    }

    /** The base URL TransactionSplitActivity takes (it appends the php path). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
