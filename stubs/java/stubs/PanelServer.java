/*
 * The server binds port 0 so the system picks a free port, which url() reports. Each request runs
 * under the instance lock that markPaid also takes. handle splits the query into an action and an
 * optional id after "&id=", parses the JSON body and the Bearer token, and hands them to answer.
 * answer serves the first group of actions with no session and refuses all others with 403 unless
 * the token maps to a user. A Refusal carries its own HTTP status, and any other exception becomes
 * a 400 with a fixed message.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import app.dalranex.SecurityUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the panel server (sign-in, licences, billing and support), which cannot be had here.
 * It answers GET and POST /api.php?action=NAME on 127.0.0.1 over HTTP with {"data": ...} or
 * {"error": "..."}, keeps users, sessions, orders, tickets and notices in memory, and records
 * presence, diagnostics and recovery requests. The licence always refuses and billing answers
 * unpaid: only a test's own markPaid call pays an order. catalog, releases and the first notices
 * come from stubs/panel-data.json.
 */
public final class PanelServer {
    public final HttpServer server;
    public final List<JSONObject> presence = new CopyOnWriteArrayList<>();
    public final List<JSONObject> diagnostics = new CopyOnWriteArrayList<>();
    public final List<JSONObject> recoveries = new CopyOnWriteArrayList<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> tickets = new LinkedHashMap<>();
    private final Set<String> readNotices = new HashSet<>();
    private final JSONObject data;
    private final SecureRandom random = new SecureRandom();

    public PanelServer() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/panel-data.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api.php", this::handle);
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public synchronized void markPaid(String id) throws Exception { orders.get(id).put("status", "paid"); }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        String reply;
        try {
            String[] query = exchange.getRequestURI().getQuery().replaceFirst("^action=", "").split("&id=", 2);
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            String token = auth.startsWith("Bearer ") ? auth.substring(7) : "";
            reply = new JSONObject().put("data", answer(query[0], query.length > 1 ? query[1] : "", body, token, sessions.get(token))).toString();
        } catch (Refusal refusal) {
            code = refusal.code;
            reply = "{\"error\":" + JSONObject.quote(refusal.getMessage()) + "}";
        } catch (Exception error) {
            code = 400;
            reply = "{\"error\":\"Requisição inválida.\"}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
    }

    private Object answer(String action, String id, JSONObject body, String token, String user) throws Exception {
        switch (action) {
            case "register": {
                String name = body.optString("username").trim().toLowerCase();
                if (name.isEmpty() || body.optString("password").isEmpty()) throw new Refusal(400, "Informe usuário e senha.");
                if (passwords.containsKey(name)) throw new Refusal(409, "Usuário já cadastrado.");
                passwords.put(name, body.getString("password"));
                return new JSONObject().put("registered", true).put("username", name);
            }
            case "login": {
                String name = body.optString("username").trim().toLowerCase();
                if (name.isEmpty() || body.optString("password").isEmpty()) throw new Refusal(400, "Informe usuário e senha.");
                if (!body.getString("password").equals(passwords.get(name))) throw new Refusal(403, "Usuário ou senha inválidos.");
                String session = hex(32);
                sessions.put(session, name);
                return new JSONObject().put("token", session).put("username", name);
            }
            case "recover": recoveries.add(body); return new JSONObject().put("requested", true);
            case "status": return new JSONObject().put("online", true).put("users", passwords.size());
            case "app-update": return new JSONObject().put("published", false);
            default: break;
        }
        // 403 rather than 401: the JDK's HttpURLConnection drops the body of a 401 to a streamed POST.
        if (user == null) throw new Refusal(403, "Sessão expirada. Entre novamente.");
        switch (action) {
            case "logout": sessions.remove(token); return new JSONObject();
            case "app-home": return new JSONObject().put("allowed", false).put("username", user).put("license", new JSONObject().put("status", "inactive"));
            case "game-access": return new JSONObject().put("allowed", false).put("reason", "Sua licença não está ativa.");
            case "compatibility-check": return new JSONObject().put("schema", 1).put("allowed", false).put("reason", "Licença inativa.");
            case "asset-challenge": case "asset-key": throw new Refusal(403, "Licença inativa.");
            case "catalog": return data.getJSONArray("catalog");
            case "releases": return data.getJSONArray("releases");
            case "inbox": {
                JSONArray notices = new JSONArray();
                for (int i = 0; i < data.getJSONArray("notices").length(); i++) {
                    JSONObject notice = new JSONObject(data.getJSONArray("notices").getJSONObject(i).toString());
                    notices.put(notice.put("read", readNotices.contains(user + "/" + notice.getInt("id"))));
                }
                return notices;
            }
            case "notice-read": readNotices.add(user + "/" + body.getInt("id")); return new JSONObject().put("read", true);
            case "pix-create": {
                for (int i = 0; i < data.getJSONArray("catalog").length(); i++) {
                    JSONObject plan = data.getJSONArray("catalog").getJSONObject(i);
                    if (!plan.getString("id").equals(body.optString("plan"))) continue;
                    String order = hex(16);
                    orders.put(order, new JSONObject().put("id", order).put("owner", user).put("plan", plan.getString("id")).put("amount", plan.get("price"))
                            .put("status", "pending").put("pix_code", "PIX-" + order));
                    return view(orders.get(order));
                }
                throw new Refusal(400, "Plano inválido.");
            }
            case "pix-refresh": return view(order(body.optString("id"), user));
            case "order": return view(order(id, user));
            case "orders": {
                JSONArray list = new JSONArray();
                for (JSONObject order : orders.values()) if (order.getString("owner").equals(user)) list.put(view(order));
                return list;
            }
            case "tickets": {
                JSONArray list = new JSONArray();
                for (JSONObject ticket : tickets.values()) if (ticket.getString("owner").equals(user)) list.put(new JSONObject(ticket.toString()).put("messages", ticket.getJSONArray("messages").length()));
                return list;
            }
            case "ticket-send": {
                if (body.optString("message").trim().isEmpty()) throw new Refusal(400, "Escreva a mensagem.");
                JSONObject ticket = body.optInt("ticket_id") > 0 ? ticket(body.getInt("ticket_id"), user) : null;
                if (ticket == null) {
                    ticket = new JSONObject().put("id", tickets.size() + 1).put("owner", user).put("subject", body.optString("subject", "Suporte")).put("status", "open").put("messages", new JSONArray());
                    tickets.put(ticket.getInt("id"), ticket);
                }
                ticket.getJSONArray("messages").put(new JSONObject().put("from", user).put("text", body.getString("message")));
                return new JSONObject().put("ticket_id", ticket.getInt("id"));
            }
            case "ticket-messages": return ticket(Integer.parseInt(id), user).getJSONArray("messages");
            case "app-presence": presence.add(body); return new JSONObject().put("recorded", true);
            case "diagnostic-report": diagnostics.add(body); return new JSONObject().put("recorded", true);
            default: throw new Refusal(404, "Ação desconhecida.");
        }
    }

    private JSONObject order(String id, String user) throws Exception {
        JSONObject order = orders.get(id);
        if (order == null || !order.getString("owner").equals(user)) throw new Refusal(404, "Pedido não encontrado.");
        return order;
    }

    private JSONObject ticket(int id, String user) throws Exception {
        JSONObject ticket = tickets.get(id);
        if (ticket == null || !ticket.getString("owner").equals(user)) throw new Refusal(404, "Chamado não encontrado.");
        return ticket;
    }

    private static JSONObject view(JSONObject order) throws Exception {
        JSONObject copy = new JSONObject(order.toString());
        copy.remove("owner");
        return copy;
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return SecurityUtils.toHex(value);
    }

    static final class Refusal extends Exception {
        final int code;
        Refusal(int code, String message) { super(message); this.code = code; }
    }
}
