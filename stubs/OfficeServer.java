/*
 * Stand-in for the company's office server, which is not here. It answers the requests of the app's
 * api.CheckoutRequest and api.ApiClient from a data file (stubs/office-data.txt) and keeps its state in
 * memory: users and their PCs, sessions, PC statuses, auto-lock and start-auto settings, and PC events.
 * It commands no real PC: a locker request only changes the PC's status here.
 *
 * Run: java stubs/OfficeServer.java <port> <data file>, e.g. java stubs/OfficeServer.java 8089 stubs/office-data.txt
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class OfficeServer {
    static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    static class User {
        String id, password, email;
        int company, member;
        boolean signedIn;
        String pushKey;
    }

    static class Pc {
        User owner;
        int id, status, lockTime;
        String startAuto, online, name;
        final List<Event> events = new ArrayList<>();
    }

    static class Event {
        int no;
        long time;
        String code;
    }

    private String version;
    private final Map<String, User> users = new HashMap<>();
    private final Map<Integer, Pc> pcs = new HashMap<>();
    private int eventCount;

    OfficeServer(Path dataFile) throws IOException {
        long start = System.currentTimeMillis();
        for (String line : Files.readAllLines(dataFile)) {
            String[] f = line.trim().split("\\s+", 8);
            switch (f[0]) {
                case "version" -> version = f[1];
                case "user" -> {
                    User user = new User();
                    user.id = f[1];
                    user.password = f[2];
                    user.email = f[3];
                    user.company = Integer.parseInt(f[4]);
                    user.member = Integer.parseInt(f[5]);
                    users.put(user.id, user);
                }
                case "pc" -> {
                    Pc pc = new Pc();
                    pc.owner = users.get(f[1]);
                    pc.id = Integer.parseInt(f[2]);
                    pc.status = Integer.parseInt(f[3]);
                    pc.lockTime = Integer.parseInt(f[4]);
                    pc.startAuto = f[5];
                    pc.online = f[6];
                    pc.name = f[7];
                    pcs.put(pc.id, pc);
                }
                case "event" -> addEvent(pcs.get(Integer.parseInt(f[1])), start - Long.parseLong(f[2]) * 60_000, f[3]);
                default -> { }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        OfficeServer server = new OfficeServer(Path.of(args[1]));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("Office server stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if ("POST".equals(exchange.getRequestMethod())) {
            query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        String json;
        synchronized (this) {
            json = answer(exchange.getRequestURI().getPath().substring(1), params);
        }
        if (json == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String path, Map<String, String> p) {
        if (path.equals("version")) {
            return "{\"success\":true,\"data\":[{\"version\":" + q(version) + "}]}";
        }
        if (path.equals("login")) {
            User user = users.get(p.get("id"));
            if (user == null || !user.password.equals(p.get("password"))) {
                return error("아이디 또는 비밀번호가 올바르지 않습니다.");
            }
            user.signedIn = true;
            user.pushKey = p.get("pushKey");
            StringJoiner list = new StringJoiner(",", "[", "]");
            pcs.values().stream().filter(pc -> pc.owner == user).sorted((a, b) -> a.id - b.id).forEach(pc -> list.add(
                    "{\"id\":" + pc.id + ",\"name\":" + q(pc.name) + ",\"status\":" + pc.status
                            + ",\"lockTime\":" + pc.lockTime + ",\"startAuto\":" + q(pc.startAuto) + "}"));
            return "{\"success\":true,\"user\":{\"id\":" + q(user.id) + ",\"email\":" + q(user.email) + ",\"companyId\":"
                    + user.company + ",\"userId\":" + user.member + "},\"pcs\":" + list + "}";
        }
        User user = users.values().stream().filter(u -> String.valueOf(u.company).equals(p.get("company"))
                && String.valueOf(u.member).equals(p.get("member"))).findFirst().orElse(null);
        if (user == null) {
            return error("등록되지 않은 사용자입니다.");
        }
        if (path.equals("logout")) {
            user.signedIn = false;
            return "{\"success\":true}";
        }
        Pc pc = pcs.get(parseInt(p.get("pcId")));
        if (pc == null || pc.owner != user) {
            return error("등록되지 않은 PC 입니다.");
        }
        switch (path) {
            case "condition":
                return "{\"success\":true,\"condition\":{\"status\":" + pc.status + ",\"lockTime\":" + pc.lockTime
                        + ",\"yesNo\":" + q(pc.online) + ",\"time\":" + q(format(System.currentTimeMillis())) + "}}";
            case "locker":
                if (!user.signedIn || !user.id.equals(p.get("id")) || !user.password.equals(p.get("password"))) {
                    return error("세션이 만료되었습니다. 다시 로그인 하세요.");
                }
                pc.status = parseInt(p.get("force"));
                addEvent(pc, System.currentTimeMillis(), String.format("%02d", pc.status));
                return "{\"success\":true}";
            case "autolock":
                pc.lockTime = parseInt(p.get("minutes"));
                return "{\"success\":true}";
            case "lockrule":
                return "{\"success\":true,\"items\":[{\"selected\":\"true\",\"startAuto\":" + q(pc.startAuto) + "}]}";
            case "startlock":
                pc.startAuto = p.get("startAuto").toUpperCase();
                return "{\"success\":true}";
            case "events":
                int size = parseInt(p.get("pageSize"));
                int from = Math.min((parseInt(p.get("pageNum")) - 1) * size, pc.events.size());
                StringJoiner page = new StringJoiner(",", "[", "]");
                for (Event event : pc.events.subList(from, Math.min(from + size, pc.events.size()))) {
                    page.add("{\"no\":" + q(String.valueOf(event.no)) + ",\"date\":" + q(format(event.time))
                            + ",\"dateOfEntry\":" + q(format(event.time)) + ",\"eventCode\":" + q(event.code) + "}");
                }
                return "{\"success\":true,\"events\":" + page + "}";
            default:
                return null;
        }
    }

    /**
     * Keeps each PC's events newest first.
     */
    private void addEvent(Pc pc, long time, String code) {
        Event event = new Event();
        event.no = ++eventCount;
        event.time = time;
        event.code = code;
        int i = 0;
        while (i < pc.events.size() && pc.events.get(i).time > time) i++;
        pc.events.add(i, event);
    }

    private static int parseInt(String value) {
        return value == null ? -1 : Integer.parseInt(value);
    }

    private static String format(long time) {
        return new SimpleDateFormat(TIME_PATTERN).format(new Date(time));
    }

    private static String error(String message) {
        return "{\"success\":false,\"message\":" + q(message) + "}";
    }

    private static String q(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
