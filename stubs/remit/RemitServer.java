// Stand-in for the remittance server, for runs and tests on this machine: seeded agents and senders in
// memory, answering the form posts <remit.url>/recharge/App_json_MT/limit, checkmobile and remittanceone.
// Start: java stubs/remit/RemitServer.java <port>
package remit;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Answers form posts under /recharge/App_json_MT/ from seeded in-memory agents and senders,
 * choosing by the last path segment: limit reports an agent's weekly balance, checkmobile lists a
 * sender's limit and beneficiaries, and any other name runs a transfer that checks PIN, app token
 * and beneficiary, then debits both the sender's limit and the agent's weekly balance. The answer
 * method is synchronized, so balances and the transaction counter change one request at a time.
 */
public class RemitServer {
    final Map<String, String> pins = Map.of("A100", "1234", "A200", "4321");
    final Map<String, Double> weekly = new HashMap<>(Map.of("A100", 25000.0, "A200", 5000.0));
    final Map<String, Double> limits = new HashMap<>(Map.of("9876543210", 20000.0, "9123456780", 3000.0));
    // each sender's beneficiaries: bene_id, name, account_number, ifsc, bank_name
    final Map<String, String[][]> benes = Map.of(
            "9876543210", new String[][]{{"B1", "Ravi Kumar", "123456789012", "SBIN0001234", "State Bank of India"},
                    {"B2", "Asha Devi", "998877665544", "HDFC0000123", "HDFC Bank"}},
            "9123456780", new String[][]{{"B3", "Mohan Lal", "556677889900", "ICIC0004321", "ICICI Bank"}});
    int transId = 1000;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        RemitServer remit = new RemitServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/recharge/App_json_MT/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv[kv.length - 1], UTF_8));
            }
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("{\"result\":[{" + remit.answer(path.substring(path.lastIndexOf('/') + 1), form) + "}]}").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String status(int status, String message) {
        return "\"status\":" + status + ",\"message\":\"" + message + "\"";
    }

    synchronized String answer(String name, Map<String, String> form) {
        String uid = form.get("uid"), mobile = form.get("mobile_number");
        if (name.equals("limit")) {
            return weekly.containsKey(uid) ? "\"status\":1,\"ramt\":\"" + weekly.get(uid) + "\"" : status(0, "Unknown agent");
        }
        if (!benes.containsKey(mobile)) return status(0, "Sender not registered");
        String list = "", found[] = null;
        for (String[] b : benes.get(mobile)) {
            list += String.format("%s{\"bene_id\":\"%s\",\"name\":\"%s\",\"account_number\":\"%s\",\"ifsc\":\"%s\",\"bank_name\":\"%s\"}",
                    list.isEmpty() ? "" : ",", b[0], b[1], b[2], b[3], b[4]);
            if (b[0].equals(form.get("bene_id"))) found = b;
        }
        if (name.equals("checkmobile")) return "\"status\":1,\"limit\":\"" + limits.get(mobile) + "\",\"beneficiaries\":[" + list + "]";
        if (!form.get("pin").equals(pins.get(uid))) return status(2, "Incorrect PIN");
        // the app's token: the modulus hash of its signing key, here src/test/resources/cert.der
        if (!"1065164195".equals(form.get("token"))) return status(0, "Unknown app");
        if (found == null) return status(0, "Unknown beneficiary");
        double amount = Double.parseDouble(form.get("amount")), charges = amount * 2 / 100;
        if (amount > limits.get(mobile) || amount > weekly.get(uid)) return status(0, "Amount over the limit");
        limits.put(mobile, limits.get(mobile) - amount);
        weekly.put(uid, weekly.get(uid) - amount);
        return status(1, "Transaction Successful") + String.format(",\"amount\":\"%s\",\"charges\":\"%s\",\"transId\":\"MT%d\",\"bank_name\":\"%s\","
                + "\"account_number\":\"%s\",\"account_name\":\"%s\"", amount - charges, charges, ++transId, found[4], found[2], found[1]);
    }
}
