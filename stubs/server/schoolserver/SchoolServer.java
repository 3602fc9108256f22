// Stand-in for the school's server: the FleetWebClient API, the parent-login and route-lookup service
// and the messaging API. The real one is the school's and cannot be reached here. It binds 127.0.0.1,
// keeps its state in memory, seeded from stubs/school-data.json, and answers every request the app
// makes from that state and the request. The public methods below are the school's side, for tests
// and tries: bus positions, route status, messages to a pupil, the last two-factor code sent.
package schoolserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * Serves each HTTP request through handle, which splits the path and, while holding this object's
 * lock (the same lock the public school-side methods take), dispatches to the parent-login and
 * route-lookup actions, the route and parent-report pages, stored files, or a FleetWebClient API
 * call whose third path part must equal the school's API key. A RuntimeException thrown by a
 * handler becomes a 400 reply carrying its message. The constructor places route starts and seeded
 * bus tracks relative to the current time and stores seeded messages with Direction 2. Two-factor
 * codes are kept per card key until verified. Uploaded files are held in memory under numbered m/
 * names; /files falls back to stubs/files on disk.
 */
public class SchoolServer {
    static final File DATA_FILE = new File("stubs/school-data.json");
    static final File FILES_DIR = new File("stubs/files");
    static final DateTimeFormatter ROUTE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final int IN_PROGRESS = 0, SCHEDULED = 1;
    static final String[] STATUS_NAMES = {"In progress", "Scheduled", "Completed", "Missed"};

    static class Data { School school; List<Pupil> pupils; List<Route> routes; List<DirectLink> directLinks; List<SeedMessage> messages; }
    static class School { String name, company, apiKey, timeZone, logo; boolean allowMessaging, studentsWithCards, showRoute; List<String> drivers; List<Alert> alerts; }
    static class Alert { int id; long mdtId; String text; List<String> notes = new ArrayList<>(); }
    static class Pupil { String cardId, lastName, name, studentId, cardKey, email; boolean twoFactor; List<PupilRoute> routes; }
    static class PupilRoute { int routeId; Stop stop; boolean canceled; }
    static class Stop { double lat, lng; String address, plannedArrival; }
    static class Route { int routeId, status, startedMinutesAgo; String name, scheduledTime; Bus bus; List<double[]> planned, actual; }
    static class Bus { long mdtId; String vehicle, color, address; double lat, lng; int course; boolean moving; }
    static class DirectLink { String id, startDay, description, scheduleType; int routeId; }
    static class SeedMessage { String studentId, data; int dataTypeId; long minutesAgo; }
    static class Position { LocalDateTime time; double lat, lng; int course; }
    /** A message as the app sends and reads it; Direction 1 is from the parent. */
    public static class Message { public String ClientId, DriverId, Data; public int DataTypeId, Direction; public long CreateTime; public boolean IsSynced; }

    final Gson gson = new GsonBuilder().serializeNulls().create();
    final Data data;
    final HttpServer server;
    final String baseUrl;
    final SecureRandom random = new SecureRandom();
    final Map<Integer, LocalDateTime> routeStarts = new HashMap<>();
    final Map<Long, List<Position>> positions = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    final Map<String, List<Message>> messages = new HashMap<>();
    final Map<String, Long> readTimes = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();

    /** Starts on 127.0.0.1 at the given port, or a free one for 0. */
    public static SchoolServer start(int port) throws IOException {
        return new SchoolServer(port);
    }

    SchoolServer(int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(DATA_FILE.toPath())) {
            data = gson.fromJson(reader, Data.class);
        }
        LocalDateTime now = LocalDateTime.now().withNano(0);
        for (Route route : data.routes) {
            routeStarts.put(route.routeId, now.minusMinutes(route.startedMinutesAgo));
            List<Position> track = new ArrayList<>();
            for (double[] point : route.actual) {
                track.add(position(now.minusMinutes((long) point[2]), point[0], point[1], route.bus.course));
            }
            positions.put(route.bus.mdtId, track);
        }
        long nowMillis = System.currentTimeMillis();
        for (SeedMessage seed : data.messages) {
            addMessage(message(seed.studentId, seed.dataTypeId, seed.data, nowMillis - seed.minutesAgo * 60000, 2));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
        log("listening at " + baseUrl);
    }

    public String baseUrl() {
        return baseUrl;
    }

    public String apiKey() {
        return data.school.apiKey;
    }

    public void stop() {
        server.stop(0);
    }

    // ---- the school's side ----

    /** The bus reports where it is: it moves there and its actual route grows. */
    public synchronized void reportBusPosition(long mdtId, double lat, double lng, int course, boolean moving) {
        for (Route route : data.routes) {
            if (route.bus.mdtId == mdtId) {
                route.bus.lat = lat;
                route.bus.lng = lng;
                route.bus.course = course;
                route.bus.moving = moving;
            }
        }
        positions.computeIfAbsent(mdtId, k -> new ArrayList<>()).add(position(LocalDateTime.now().withNano(0), lat, lng, course));
    }

    public synchronized void setRouteStatus(int routeId, int status) {
        route(routeId).status = status;
        if (status == IN_PROGRESS) {
            routeStarts.put(routeId, LocalDateTime.now().withNano(0));
        }
    }

    /** The school writes to a pupil: text, or an image or file (name and content). */
    public synchronized Message sendMessage(String studentId, int dataTypeId, String textOrFileName, byte[] content) {
        String body = content == null ? textOrFileName : storeFile(textOrFileName, content);
        Message message = message(studentId, dataTypeId, body, System.currentTimeMillis(), 2);
        addMessage(message);
        return message;
    }

    public synchronized List<Message> messages(String studentId) {
        return new ArrayList<>(messages.getOrDefault(studentId, new ArrayList<>()));
    }

    /** The last two-factor code sent to the pupil with this card, or null. */
    public synchronized String lastCodeSent(String cardId) {
        return codes.get(pupilByCard(cardId).cardKey);
    }

    public synchronized Long readTime(String studentId) {
        return readTimes.get(studentId);
    }

    public synchronized List<String> alertNotes(int alertId) {
        return alert(alertId).notes;
    }

    // ---- requests ----

    void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            log(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            synchronized (this) {
                if (path[0].equals("school") && path.length == 2) {
                    school(exchange, path[1], query);
                } else if (path[0].equals("route") && path.length == 2) {
                    routePage(exchange, path[1]);
                } else if (path[0].equals("files")) {
                    file(exchange, exchange.getRequestURI().getPath().substring("/files/".length()));
                } else if (path.length == 3 && path[1].equals("Dashboard") && path[2].equals("ParentReport.aspx")) {
                    parentReport(exchange, query);
                } else if (path.length == 5 && path[0].equals("FleetWebClient") && path[1].equals("API")) {
                    if (!path[3].equals(data.school.apiKey)) {
                        send(exchange, 401, "application/json", "{\"error\":\"unknown key\"}");
                    } else {
                        api(exchange, path[2] + "/" + path[4], query);
                    }
                } else {
                    send(exchange, 404, "text/plain", "not found");
                }
            }
        } catch (RuntimeException e) {
            log("error: " + e);
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    void school(HttpExchange exchange, String action, Map<String, String> query) throws IOException {
        Map<String, Object> result = new LinkedHashMap<>();
        if (action.equals("parent-login")) {
            Pupil pupil = pupilByCard(query.get("cardId"));
            if (pupil == null || !pupil.lastName.equalsIgnoreCase(query.get("lastName"))) {
                result.put("Status", 0);
            } else {
                result.put("Status", 1);
                result.put("StudentWithCard", data.school.studentsWithCards);
                result.put("CardKey", pupil.cardKey);
                result.put("CompanyName", data.school.company);
                result.put("Name", pupil.name);
                result.put("Email", pupil.email);
                result.put("Logo", baseUrl + "/files/" + data.school.logo);
                result.put("AllowMessaging", data.school.allowMessaging);
                result.put("UseTwoFactorAuthentication", pupil.twoFactor);
                result.put("ShowRoute", data.school.showRoute);
                result.put("APIKey", data.school.apiKey);
                result.put("Domain", baseUrl);
                result.put("URL", baseUrl);
                result.put("StudentId", pupil.studentId);
                result.put("SchoolName", data.school.name);
                if (pupil.twoFactor) {
                    sendCode(pupil);
                }
            }
        } else if (action.equals("route-lookup")) {
            DirectLink link = null;
            for (DirectLink l : data.directLinks) {
                if (l.id.equals(query.get("id"))) link = l;
            }
            if (link == null) {
                result.put("Status", 0);
            } else {
                Route route = route(link.routeId);
                result.put("Status", 1);
                result.put("StartRouteDay", link.startDay);
                result.put("VehicleName", route.bus.vehicle);
                result.put("RouteName", route.name);
                result.put("StartRouteTime", route.scheduledTime);
                result.put("CompanyName", data.school.company);
                result.put("Description", link.description);
                result.put("DirectLink", baseUrl + "/route/" + link.id);
                result.put("DirectLinkID", link.id);
                result.put("ScheduleType", link.scheduleType);
            }
        } else {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        json(exchange, result);
    }

    void api(HttpExchange exchange, String call, Map<String, String> query) throws IOException {
        Map<String, Object> result = new LinkedHashMap<>();
        switch (call) {
            case "Parent/VerifyTFA": {
                String code = codes.get(query.get("cardKey"));
                if (code != null && code.equals(query.get("tfaKey"))) {
                    codes.remove(query.get("cardKey"));
                    result.put("status", 1);
                } else {
                    result.put("status", 0);
                    result.put("description", "The code is not valid");
                }
                break;
            }
            case "Parent/ResendTFA": {
                Pupil pupil = null;
                for (Pupil p : data.pupils) {
                    if (p.cardKey.equals(query.get("cardKey"))) pupil = p;
                }
                result.put("status", pupil == null ? 0 : 1);
                result.put("UseTwoFactorAuthentication", pupil != null && pupil.twoFactor);
                if (pupil != null) sendCode(pupil);
                break;
            }
            case "Parent/Logout":
                result.put("status", pupilByCard(query.get("cardId")) == null ? "unknown card" : "success");
                break;
            case "Route/GetStudentRoutesForTodayNew":
                json(exchange, routesOf(pupilById(query.get("studentId"))));
                return;
            case "Route/ToggleStudentPickupNew": {
                Pupil pupil = pupilById(query.get("studentId"));
                for (PupilRoute pr : pupil.routes) {
                    if (pr.routeId == Integer.parseInt(query.get("routeId")) && route(pr.routeId).status == SCHEDULED) {
                        pr.canceled = !pr.canceled;
                    }
                }
                json(exchange, routesOf(pupil));
                return;
            }
            case "Route/GetPlannedRoute": {
                List<Map<String, Object>> points = new ArrayList<>();
                Route route = route(Integer.parseInt(query.get("routeId")));
                for (double[] p : route == null ? new ArrayList<double[]>() : route.planned) {
                    Map<String, Object> point = new LinkedHashMap<>();
                    point.put("index", points.size());
                    point.put("latitude", p[0]);
                    point.put("longitude", p[1]);
                    point.put("is_end", points.size() == route.planned.size() - 1);
                    points.add(point);
                }
                result.put("plannedRoute", points);
                break;
            }
            case "Route/GetActualRoute": {
                LocalDateTime from = LocalDateTime.parse(query.get("from"), ROUTE_TIME);
                LocalDateTime to = LocalDateTime.parse(query.get("to"), ROUTE_TIME);
                List<Map<String, Object>> points = new ArrayList<>();
                for (Position p : positions.getOrDefault(Long.parseLong(query.get("mdtId")), new ArrayList<>())) {
                    if (!p.time.isBefore(from) && !p.time.isAfter(to)) {
                        Map<String, Object> point = new LinkedHashMap<>();
                        point.put("index", points.size());
                        point.put("time", p.time.format(ROUTE_TIME));
                        point.put("latitude", p.lat);
                        point.put("longitude", p.lng);
                        point.put("course", p.course);
                        points.add(point);
                    }
                }
                result.put("Data", points);
                break;
            }
            case "Messaging/GetMessages": {
                String studentId = query.get("driverId");
                boolean all = Boolean.parseBoolean(query.get("getAll"));
                long from = messageTime(query.get("fromTime"));
                List<Message> list = new ArrayList<>();
                for (Message m : messages.getOrDefault(studentId, new ArrayList<>())) {
                    if (all || (m.Direction != 1 && m.CreateTime > from)) list.add(m);
                }
                result.put("status", pupilById(studentId) == null ? "unknown pupil" : "success");
                result.put("data", list);
                break;
            }
            case "Messaging/AddMessage": {
                InputStream body = exchange.getRequestBody();
                if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = new GZIPInputStream(body);
                }
                Message m = gson.fromJson(new String(body.readAllBytes(), StandardCharsets.UTF_8), Message.class);
                if (pupilById(m.DriverId) == null) {
                    throw new IllegalArgumentException("unknown pupil " + m.DriverId);
                }
                if (m.DataTypeId == 2 || m.DataTypeId == 6) {
                    JsonObject file = gson.fromJson(m.Data, JsonObject.class);
                    m.Data = storeFile(file.get("FileName").getAsString(), Base64.getDecoder().decode(file.get("Data").getAsString()));
                }
                m.IsSynced = true;
                addMessage(m);
                result.put("status", "success");
                break;
            }
            case "Messaging/SetAsRead":
                readTimes.put(query.get("driverId"), messageTime(query.get("lastRead")));
                result.put("status", "success");
                break;
            case "HOS/LoginDriver":
            case "HOS/LogoutDriver":
                result.put("wli_status", data.school.drivers.contains(query.get("driverId")) ? "success" : "Error");
                break;
            case "Driver/addAlertNotes": {
                Alert alert = alert(Integer.parseInt(query.get("Id")));
                if (alert != null) alert.notes.add(query.get("notes"));
                result.put("wli_status", alert != null ? "success" : "Error");
                break;
            }
            default:
                send(exchange, 404, "text/plain", "not found");
                return;
        }
        json(exchange, result);
    }

    List<Map<String, Object>> routesOf(Pupil pupil) {
        List<Map<String, Object>> list = new ArrayList<>();
        if (pupil == null) return list;
        for (PupilRoute pr : pupil.routes) {
            Route route = route(pr.routeId);
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("student", Map.of("id", Integer.parseInt(pupil.cardId), "name", pupil.name));
            info.put("student_description", pr.canceled ? "Pick-up canceled for today"
                    : "Stop " + pr.stop.address + ", planned " + pr.stop.plannedArrival);
            info.put("student_status", pr.canceled ? 1 : 0);
            info.put("student_status_name", pr.canceled ? "Canceled" : "Expected");
            info.put("pickedup", null);
            info.put("route", Map.of("route_id", route.routeId, "name", route.name,
                    "start_route", routeStarts.get(route.routeId).format(ROUTE_TIME),
                    "last_time_update", LocalDateTime.now().withNano(0).format(ROUTE_TIME)));
            info.put("route_description", route.status == SCHEDULED ? "Scheduled " + route.scheduledTime : STATUS_NAMES[route.status]);
            Map<String, Object> bus = new LinkedHashMap<>();
            bus.put("mdt_id", route.bus.mdtId);
            bus.put("course_number", route.bus.course);
            bus.put("lat", route.bus.lat);
            bus.put("lng", route.bus.lng);
            bus.put("address", route.bus.address);
            bus.put("is_moving", route.bus.moving);
            bus.put("color", route.bus.color);
            info.put("bus", bus);
            info.put("stop", Map.of("lat", pr.stop.lat, "lng", pr.stop.lng, "address", pr.stop.address, "planned_arrival", pr.stop.plannedArrival));
            info.put("settings", Map.of("allowMessaging", data.school.allowMessaging, "showRoute", data.school.showRoute,
                    "studentsWithCards", data.school.studentsWithCards));
            info.put("route_status", route.status);
            info.put("canceled", pr.canceled);
            list.add(info);
        }
        return list;
    }

    void routePage(HttpExchange exchange, String id) throws IOException {
        for (DirectLink link : data.directLinks) {
            if (link.id.equals(id)) {
                Route route = route(link.routeId);
                boolean newAlerts = false;
                for (Alert alert : data.school.alerts) newAlerts |= alert.mdtId == route.bus.mdtId;
                int unread = 0;
                for (Pupil pupil : data.pupils) {
                    for (PupilRoute pr : pupil.routes) {
                        if (pr.routeId != route.routeId) continue;
                        for (Message m : messages.getOrDefault(pupil.studentId, new ArrayList<>())) {
                            if (m.Direction != 1 && m.CreateTime > readTimes.getOrDefault(pupil.studentId, 0L)) unread++;
                        }
                    }
                }
                send(exchange, 200, "text/html", "<html><body><h1>" + route.name + "</h1><p>" + route.bus.vehicle + ": "
                        + STATUS_NAMES[route.status] + ", at " + route.bus.address + "</p>"
                        + "<script>if (window.AndroidBridge) { AndroidBridge.showNewAlerts(" + newAlerts + ");"
                        + " AndroidBridge.unreadMessagesCount(" + unread + "); }</script></body></html>");
                return;
            }
        }
        send(exchange, 404, "text/html", "<html><body>No such route</body></html>");
    }

    void parentReport(HttpExchange exchange, Map<String, String> query) throws IOException {
        Pupil pupil = pupilByCard(query.get("cardId"));
        if (pupil == null || !pupil.cardKey.equals(query.get("id"))) {
            send(exchange, 404, "text/html", "<html><body>No such pupil</body></html>");
            return;
        }
        StringBuilder html = new StringBuilder("<html><body><h1>" + pupil.name + "</h1><ul>");
        for (PupilRoute pr : pupil.routes) {
            Route route = route(pr.routeId);
            html.append("<li>").append(route.name).append(" (").append(STATUS_NAMES[route.status]).append("): ")
                    .append(pr.canceled ? "pick-up canceled" : "pick-up at " + pr.stop.address + " " + pr.stop.plannedArrival).append("</li>");
        }
        send(exchange, 200, "text/html", html.append("</ul></body></html>").toString());
    }

    void file(HttpExchange exchange, String name) throws IOException {
        byte[] content = files.get(name);
        File onDisk = new File(FILES_DIR, name);
        if (content == null && !name.contains("..") && onDisk.isFile()) {
            content = Files.readAllBytes(onDisk.toPath());
        }
        if (content == null) {
            send(exchange, 404, "text/plain", "not found");
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, content.length);
        exchange.getResponseBody().write(content);
    }

    // ---- helpers ----

    void sendCode(Pupil pupil) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(pupil.cardKey, code);
        log("two-factor code for card " + pupil.cardId + ": " + code);
    }

    String storeFile(String fileName, byte[] content) {
        String name = "m/" + (files.size() + 1) + "/" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(name, content);
        return baseUrl + "/files/" + name;
    }

    void addMessage(Message message) {
        messages.computeIfAbsent(message.DriverId, k -> new ArrayList<>()).add(message);
    }

    Message message(String studentId, int dataTypeId, String body, long createTime, int direction) {
        Message m = new Message();
        m.ClientId = data.school.apiKey;
        m.DriverId = studentId;
        m.DataTypeId = dataTypeId;
        m.Data = body;
        m.CreateTime = createTime;
        m.Direction = direction;
        m.IsSynced = true;
        return m;
    }

    /** A time as the messaging module writes it, in the school's time zone. */
    long messageTime(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        format.setTimeZone(TimeZone.getTimeZone(data.school.timeZone));
        try {
            return format.parse(text).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad time " + text);
        }
    }

    static Position position(LocalDateTime time, double lat, double lng, int course) {
        Position p = new Position();
        p.time = time;
        p.lat = lat;
        p.lng = lng;
        p.course = course;
        return p;
    }

    Pupil pupilByCard(String cardId) {
        for (Pupil p : data.pupils) if (p.cardId.equals(cardId)) return p;
        return null;
    }

    Pupil pupilById(String studentId) {
        for (Pupil p : data.pupils) if (p.studentId.equals(studentId)) return p;
        return null;
    }

    Route route(int routeId) {
        for (Route r : data.routes) if (r.routeId == routeId) return r;
        return null;
    }

    Alert alert(int id) {
        for (Alert a : data.school.alerts) if (a.id == id) return a;
        return null;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    void json(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, "application/json", gson.toJson(body));
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void log(String line) {
        System.out.println("[school server] " + line);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    }
}
