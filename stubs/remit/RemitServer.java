// Stand-in for the remittance server, for runs and tests on this machine: seeded agents and senders
// kept in memory, answering the form posts <remit.url>/recharge/App_json_MT/{limit,checkmobile,remittanceone}.
// Start: java stubs/remit/RemitServer.java <port>
package remit;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class RemitServer {
    // agents: eid -> PIN, eid -> weekly limit left
    final Map<String, String> pins = Map.of("A100", "1234", "A200", "4321");
    final Map<String, Double> weekly = new HashMap<>(Map.of("A100", 25000.0, "A200", 5000.0));
    // senders: mobile -> limit, mobile -> beneficiaries {bene_id, name, account_number, ifsc, bank_name}
    final Map<String, Double> limits = new HashMap<>(Map.of("9876543210", 20000.0, "9123456780", 3000.0));
    final Map<String, String[][]> benes = Map.of(
            "9876543210", new String[][]{{"B1", "Ravi Kumar", "123456789012", "SBIN0001234", "State Bank of India"},
                    {"B2", "Asha Devi", "998877665544", "HDFC0000123", "HDFC Bank"}},
            "9123456780", new String[][]{{"B3", "Mohan Lal", "556677889900", "ICIC0004321", "ICICI Bank"}});
    int transId = 1000;

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("remittance stand-in on http://127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port) throws IOException {
        RemitServer remit = new RemitServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/recharge/App_json_MT/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) form.put(URLDecoder.decode(kv[0], UTF_8), URLDecoder.decode(kv[1], UTF_8));
            }
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("{\"result\":[{" + remit.answer(path.substring(path.lastIndexOf('/') + 1), form) + "}]}").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    synchronized String answer(String name, Map<String, String> form) {
        String uid = form.get("uid"), mobile = form.get("mobile_number");
        if (name.equals("limit")) {
            return weekly.containsKey(uid) ? "\"status\":1,\"ramt\":\"" + weekly.get(uid) + "\"" : "\"status\":0,\"message\":\"Unknown agent\"";
        }
        if (!benes.containsKey(mobile)) return "\"status\":0,\"message\":\"Sender not registered\"";
        if (name.equals("checkmobile")) {
            StringBuilder list = new StringBuilder();
            for (String[] b : benes.get(mobile)) {
                list.append(list.length() == 0 ? "" : ",").append(String.format(
                        "{\"bene_id\":\"%s\",\"name\":\"%s\",\"account_number\":\"%s\",\"ifsc\":\"%s\",\"bank_name\":\"%s\"}", (Object[]) b));
            }
            return "\"status\":1,\"limit\":\"" + limits.get(mobile) + "\",\"beneficiaries\":[" + list + "]";
        }
        if (!form.get("pin").equals(pins.get(uid))) return "\"status\":2,\"message\":\"Incorrect PIN\"";
        String[] bene = null;
        for (String[] b : benes.get(mobile)) if (b[0].equals(form.get("bene_id"))) bene = b;
        if (bene == null) return "\"status\":0,\"message\":\"Unknown beneficiary\"";
        double amount = Double.parseDouble(form.get("amount")), charges = amount * 2 / 100;
        if (amount > limits.get(mobile) || amount > weekly.get(uid)) return "\"status\":0,\"message\":\"Amount over the limit\"";
        limits.put(mobile, limits.get(mobile) - amount);
        weekly.put(uid, weekly.get(uid) - amount);
        return String.format("\"status\":1,\"message\":\"Transaction Successful\",\"amount\":\"%s\",\"charges\":\"%s\",\"transId\":\"MT%d\","
                + "\"bank_name\":\"%s\",\"account_number\":\"%s\",\"account_name\":\"%s\"", amount - charges, charges, ++transId, bene[4], bene[2], bene[1]);
    }
}
