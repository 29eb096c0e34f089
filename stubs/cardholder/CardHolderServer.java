// Stand-in for the card holder server, which can't be had: a small working server on this machine
// (JDK HttpServer) over a data file of holders, e-mail accounts, cards and access levels.
package cardholder;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logins answer a new token, or an error code and message (HTTP 200 either way). The other calls
 * need "Authorization: Bearer token" of a live token. Run: CardHolderServer [port] [data file].
 */
public class CardHolderServer {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final Map<String, Object> data;
    private final HttpServer server;
    /** token -> holderId and expiry (ms). */
    private final Map<String, Object[]> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> fcmTokens = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public CardHolderServer(int port, File dataFile) throws IOException {
        data = MAPPER.readValue(dataFile, Map.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/holder/login", ex -> login(ex, "holders", "holderId", "holderPw", "holderId"));
        server.createContext("/holder/email/login", ex -> login(ex, "accounts", "email", "password", "email"));
        server.createContext("/holder/fcm-token", this::fcmToken);
        server.createContext("/holder/access/levels", this::accessLevel);
        server.createContext("/holder/cards/", this::card);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getFcmToken(String holderId) {
        return fcmTokens.get(holderId);
    }

    public void stop() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private void login(HttpExchange ex, String table, String idKey, String pwKey, String bodyIdKey) throws IOException {
        Map<String, Object> body = MAPPER.readValue(ex.getRequestBody(), Map.class);
        for (Map<String, Object> entry : (List<Map<String, Object>>) data.get(table)) {
            if (entry.get(idKey).equals(body.get(bodyIdKey)) && entry.get(pwKey).equals(body.get(pwKey))) {
                long lifetime = ((Number) data.get("tokenLifetimeSeconds")).longValue();
                String token = UUID.randomUUID().toString();
                tokens.put(token, new Object[]{entry.get("holderId"), System.currentTimeMillis() + lifetime * 1000});
                send(ex, 200, Map.of("accessToken", token, "expiresIn", lifetime));
                return;
            }
        }
        send(ex, 200, Map.of("errorCode", "1001", "errorMessage", "Invalid id or password"));
    }

    /** The holder of the request's live token; null after answering an error. */
    private String holder(HttpExchange ex, boolean statusBody) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Object[] entry = auth == null ? null : tokens.get(auth.trim().replaceFirst("^Bearer ", ""));
        if (entry != null && (Long) entry[1] > System.currentTimeMillis()) {
            return (String) entry[0];
        }
        send(ex, statusBody ? 401 : 200, statusBody ? Map.of("status", 401, "message", "unauthorized")
                : Map.of("errorCode", "401", "errorMessage", "Invalid token"));
        return null;
    }

    @SuppressWarnings("unchecked")
    private void fcmToken(HttpExchange ex) throws IOException {
        String holderId = holder(ex, false);
        if (holderId != null) {
            fcmTokens.put(holderId, (String) MAPPER.readValue(ex.getRequestBody(), Map.class).get("fcmToken"));
            send(ex, 200, Map.of());
        }
    }

    @SuppressWarnings("unchecked")
    private void accessLevel(HttpExchange ex) throws IOException {
        if (holder(ex, true) == null) {
            return;
        }
        String query = ex.getRequestURI().getQuery();
        String id = query == null ? "" : query.replaceFirst("^id=", "");
        Object level = ((Map<String, Object>) data.get("accessLevels")).get(id);
        List<Object> records = new ArrayList<>();
        if (level != null) {
            records.add(level);
        }
        send(ex, 200, Map.of("status", level == null ? 404 : 200, "message", level == null ? "not found" : "success",
                "records", records));
    }

    @SuppressWarnings("unchecked")
    private void card(HttpExchange ex) throws IOException {
        String holderId = holder(ex, true);
        if (holderId == null) {
            return;
        }
        String cardId = ex.getRequestURI().getPath().substring("/holder/cards/".length());
        Map<String, Object> card = (Map<String, Object>) ((Map<String, Object>) data.get("cards")).get(cardId);
        boolean owned = false;
        for (Map<String, Object> holder : (List<Map<String, Object>>) data.get("holders")) {
            owned |= holder.get("holderId").equals(holderId) && ((List<Object>) holder.get("cards")).contains(cardId);
        }
        if (card == null || !owned) {
            send(ex, 404, Map.of("status", 404, "message", "not found"));
            return;
        }
        List<Object> levels = new ArrayList<>();
        for (Object levelId : (List<Object>) card.get("accessLevels")) {
            levels.add(((Map<String, Object>) data.get("accessLevels")).get(levelId));
        }
        Map<String, Object> record = new HashMap<>();
        record.put("lastModifiedAt", card.get("lastModifiedAt"));
        record.put("accessLevels", levels);
        send(ex, 200, Map.of("status", 200, "message", "success", "record", record));
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = MAPPER.writeValueAsString(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File file = new File(args.length > 1 ? args[1] : "stubs/cardholder/holders.json");
        CardHolderServer server = new CardHolderServer(port, file);
        System.out.println("card holder stand-in server on http://127.0.0.1:" + server.getPort());
    }
}
