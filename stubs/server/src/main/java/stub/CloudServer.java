// Stand-in for the queue cloud server and its MQTT broker, which cannot be had here. One process:
// an HTTP server with every endpoint the app calls (the app's URL strings point at it), an MQTT
// broker (Moquette) that the app subscribes and publishes to, and the "status" tree and the
// tenant's picture that the Firebase stand-ins in stubs/android read. State lives in memory,
// seeded from seed.json; POST /stub/reset lays it anew for the tests.
// Settings (system properties): stub.http.port (8123), stub.mqtt.port (1883), stub.seed (seed.json).
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class CloudServer {
    static final String[] HARI = {"Senin", "Selasa", "Rabu", "Kamis", "Jumat", "Sabtu", "Minggu"};
    static final String[] BULAN = {"Januari", "Februari", "Maret", "April", "Mei", "Juni", "Juli",
            "Agustus", "September", "Oktober", "November", "Desember"};
    static final String WAITING = "1", CALLED = "10";

    /** A ticket: walk-in or day booking (jam empty) or hour booking (jam "HH:mm"). */
    static class Tiket {
        String nomor_antrian, nama, mobile_no, catatan, status = WAITING, timestamp, tanggal, jam, kode_booking;
        int seq;
    }

    static class Layanan {
        JsonObject row;
        final List<Tiket> tiket = new ArrayList<>();
        String last_call, last_nama = "";
        JsonObject status;

        String get(String key) {
            return row.get(key).getAsString();
        }
    }

    private final Path seed;
    private final Server broker = new Server();
    private JsonObject data;
    private final Map<String, Layanan> layanan = new LinkedHashMap<>();

    CloudServer(Path seed) {
        this.seed = seed;
    }

    public static void main(String[] args) throws Exception {
        CloudServer cloud = new CloudServer(Path.of(System.getProperty("stub.seed", "seed.json")));
        Properties mqtt = new Properties();
        mqtt.setProperty("host", "127.0.0.1");
        mqtt.setProperty("port", System.getProperty("stub.mqtt.port", "1883"));
        mqtt.setProperty("websocket_port", "disabled");
        mqtt.setProperty("allow_anonymous", "true");
        mqtt.setProperty("persistence_enabled", "false");
        cloud.broker.startServer(new MemoryConfig(mqtt));
        cloud.reset();
        int port = Integer.parseInt(System.getProperty("stub.http.port", "8123"));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", cloud::handle);
        http.start();
        System.out.println("stub cloud server on http://127.0.0.1:" + port + ", MQTT broker on tcp://127.0.0.1:" + mqtt.getProperty("port"));
    }

    synchronized void reset() throws IOException {
        data = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
        layanan.clear();
        for (JsonElement row : data.getAsJsonArray("layanan")) {
            Layanan l = new Layanan();
            l.row = row.getAsJsonObject();
            l.last_call = l.get("kode_layanan") + "-000";
            layanan.put(l.get("id"), l);
            l.status = status(l, "PRINT");
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
        String[] p = path.substring(1).split("/");
        try (exchange) {
            if (p[0].equals("storage")) {
                Path file = seed.resolveSibling(tenant().get("picture").getAsString());
                boolean found = path.equals("/storage/tenant/" + tenant().get("key").getAsString() + ".png");
                byte[] body = found ? Files.readAllBytes(file) : new byte[0];
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                boolean head = exchange.getRequestMethod().equals("HEAD");
                exchange.sendResponseHeaders(found ? 200 : 404, head || !found ? -1 : body.length);
                if (!head && found) {
                    exchange.getResponseBody().write(body);
                }
                return;
            }
            JsonObject body = null;
            if (exchange.getRequestMethod().equals("POST")) {
                try (InputStream in = exchange.getRequestBody()) {
                    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                }
            }
            JsonElement reply;
            synchronized (this) {
                reply = route(p, body);
            }
            byte[] out = (reply == null ? "null" : reply.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply == null && !p[0].equals("firebase") ? 404 : 200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private JsonElement route(String[] p, JsonObject b) throws IOException {
        switch (p[0]) {
            case "stub": reset(); return ok(null);
            case "firebase": return firebase(p);
            case "login": return login(b);
            case "version": return version(b);
            case "tenant": return tenant(p[1]);
            case "layanan": return known(p[1]) ? ok(layananList()) : error("1", "Tenant tidak dikenal");
            case "status": return withLayanan(p[1], p[2], l -> ok(status(l, null).getAsJsonObject("Data")));
            case "antrian": return withLayanan(p[1], p[2], l -> ok(list(l, today(), null)));
            case "ticket": return withLayanan(b, l -> ticket(l, b));
            case "next": return withLayanan(b, this::next);
            case "call": return withLayanan(b, l -> call(l, b));
            case "broadcast": return withLayanan(b, l -> broadcast(l, b));
            case "hari":
            case "jam": return booking(p, b);
            default: return null;
        }
    }

    private JsonElement booking(String[] p, JsonObject b) {
        boolean jam = p[0].equals("jam");
        if (b != null) {
            return withLayanan(b, l -> switch (p[1]) {
                case "book" -> book(l, b.get("tanggal").getAsString(), jam ? b.get("jam").getAsString() : "", b);
                case "cancel" -> cancel(l, b, jam ? b.get("jam").getAsString() : "");
                default -> null;
            });
        }
        return withLayanan(p[2], p[3], l -> switch (p[1]) {
            case "valid" -> jam ? ok(validJam(l)) : ok(hariList(l));
            case "today" -> {
                JsonObject d = new JsonObject();
                d.add("list_jam", jamList(l, LocalTime.now().getHour()));
                yield ok(d);
            }
            case "status" -> ok(slotStatus(l, p[4], jam ? p[5] : ""));
            case "list" -> ok(jam ? jamGroups(l, p[4]) : list(l, p[4], ""));
            case "all" -> ok(perDay(l));
            default -> null;
        });
    }

    interface Action {
        JsonElement run(Layanan l);
    }

    private JsonElement withLayanan(String tenant, String id, Action action) {
        Layanan l = layanan.get(id);
        return known(tenant) && l != null ? action.run(l) : error("1", "Layanan tidak dikenal");
    }

    private JsonElement withLayanan(JsonObject b, Action action) {
        return withLayanan(b.get("tenant").getAsString(), b.get("layanan").getAsString(), action);
    }

    private JsonObject tenant() {
        return data.getAsJsonObject("tenant");
    }

    private boolean known(String tenant) {
        return tenant().get("key").getAsString().equalsIgnoreCase(tenant);
    }

    static JsonObject ok(JsonElement d) {
        JsonObject o = new JsonObject();
        o.addProperty("Error", "0");
        o.addProperty("Message", "");
        if (d != null) {
            o.add("Data", d);
        }
        return o;
    }

    static JsonObject error(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("Error", code);
        o.addProperty("Message", message);
        return o;
    }

    private JsonElement login(JsonObject b) {
        JsonObject t = tenant();
        if (!t.get("username").getAsString().equals(b.get("username").getAsString())) {
            return error("2", "Pengguna tidak dikenal");
        }
        if (!t.get("password").getAsString().equals(b.get("password").getAsString())) {
            return error("1", "Kata sandi salah");
        }
        JsonObject o = ok(null);
        o.addProperty("tenant", t.get("key").getAsString());
        return o;
    }

    private JsonElement version(JsonObject b) {
        String min = data.get("min_version").getAsString();
        return b.get("version").getAsString().compareTo(min) < 0
                ? error("2", "Versi baru tersedia, silahkan update") : ok(null);
    }

    private JsonElement tenant(String key) {
        if (!known(key)) {
            return error("1", "Tenant tidak dikenal");
        }
        JsonObject d = new JsonObject();
        for (String k : new String[]{"nama", "alamat", "kota", "telp"}) {
            d.add(k, tenant().get(k));
        }
        return ok(d);
    }

    private JsonArray layananList() {
        JsonArray a = new JsonArray();
        for (Layanan l : layanan.values()) {
            JsonObject row = l.row.deepCopy();
            row.addProperty("sisa_antrian", Integer.toString(waiting(l, today()).size()));
            a.add(row);
        }
        return a;
    }

    static String today() {
        return LocalDate.now().toString();
    }

    private List<Tiket> waiting(Layanan l, String tanggal) {
        List<Tiket> w = new ArrayList<>();
        for (Tiket t : sorted(l, tanggal)) {
            if (t.status.equals(WAITING)) {
                w.add(t);
            }
        }
        return w;
    }

    /** The tickets of a date in calling order: by hour, then number. */
    private List<Tiket> sorted(Layanan l, String tanggal) {
        List<Tiket> s = new ArrayList<>();
        for (Tiket t : l.tiket) {
            if (t.tanggal.equals(tanggal)) {
                s.add(t);
            }
        }
        s.sort((x, y) -> x.jam.equals(y.jam) ? Integer.compare(x.seq, y.seq) : x.jam.compareTo(y.jam));
        return s;
    }

    private List<Tiket> slot(Layanan l, String tanggal, String jam) {
        List<Tiket> s = new ArrayList<>();
        for (Tiket t : sorted(l, tanggal)) {
            if (t.jam.equals(jam)) {
                s.add(t);
            }
        }
        return s;
    }

    private String number(Layanan l, String jam, int seq) {
        return jam.isEmpty() ? String.format("%s-%03d", l.get("kode_layanan"), seq)
                : String.format("%s-%s%02d", l.get("kode_layanan"), jam.substring(0, 2), seq);
    }

    private int nextSeq(Layanan l, String tanggal, String jam) {
        int seq = 0;
        for (Tiket t : l.tiket) {
            if (t.tanggal.equals(tanggal) && t.jam.equals(jam)) {
                seq = Math.max(seq, t.seq);
            }
        }
        return seq + 1;
    }

    /** The queue status as json_parser_mqtt reads it; type given: kept and sent to the broker. */
    private JsonObject status(Layanan l, String type) {
        List<Tiket> w = waiting(l, today());
        JsonObject d = new JsonObject();
        d.addProperty("tenant", tenant().get("key").getAsString());
        d.addProperty("layanan", l.get("id"));
        d.addProperty("nama_layanan", l.get("nama_layanan"));
        d.addProperty("last_call", l.last_call);
        d.addProperty("last_nama", l.last_nama);
        d.addProperty("next_ticket", number(l, "", nextSeq(l, today(), "")));
        d.addProperty("sisa_antrian", Integer.toString(w.size()));
        d.addProperty("estimasi", Integer.toString(w.size() * 5));
        d.addProperty("next_call", w.isEmpty() ? "" : w.get(0).nomor_antrian);
        d.addProperty("next_nama", w.isEmpty() ? "" : w.get(0).nama);
        d.addProperty("timestamp", LocalDateTime.now().withNano(0).toString());
        d.addProperty("buka", l.get("buka"));
        d.addProperty("type", type == null ? "" : type);
        JsonObject o = ok(d);
        if (type != null) {
            l.status = o;
            publish(l, o);
        }
        return o;
    }

    private void publish(Layanan l, JsonObject message) {
        String topic = "0/" + tenant().get("key").getAsString() + "/" + l.get("id");
        byte[] payload = message.toString().getBytes(StandardCharsets.UTF_8);
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                .qos(MqttQoS.AT_MOST_ONCE).payload(Unpooled.copiedBuffer(payload)).build(), "cloud");
    }

    private JsonElement firebase(String[] p) {
        if (p.length < 2 || !p[1].equals("status")) {
            return null;
        }
        JsonObject services = new JsonObject();
        for (Layanan l : layanan.values()) {
            services.add(l.get("id"), l.status);
        }
        if (p.length == 2) {
            JsonObject tree = new JsonObject();
            tree.add(tenant().get("key").getAsString(), services);
            return tree;
        }
        if (!known(p[2])) {
            return null;
        }
        return p.length == 3 ? services : services.get(p[3]);
    }

    private Tiket add(Layanan l, String tanggal, String jam, JsonObject b) {
        Tiket t = new Tiket();
        t.tanggal = tanggal;
        t.jam = jam;
        t.seq = nextSeq(l, tanggal, jam);
        t.nomor_antrian = number(l, jam, t.seq);
        t.nama = b.get("nama").getAsString();
        t.mobile_no = b.get("mobile_no").getAsString();
        t.catatan = b.has("catatan") && !b.get("catatan").getAsString().isEmpty() ? b.get("catatan").getAsString() : null;
        t.timestamp = LocalDateTime.now().withNano(0).toString();
        t.kode_booking = UUID.randomUUID().toString().substring(0, 6).toUpperCase();
        l.tiket.add(t);
        if (tanggal.equals(today())) {
            status(l, "PRINT");
        }
        return t;
    }

    private JsonObject ticketData(Tiket t) {
        JsonObject d = new JsonObject();
        d.addProperty("nomor_antrian", t.nomor_antrian);
        d.addProperty("kode_booking", t.kode_booking);
        d.addProperty("tanggal", t.tanggal);
        d.addProperty("jam", t.jam);
        return d;
    }

    private Tiket find(Layanan l, String tanggal, String jam, String mobile_no) {
        for (Tiket t : l.tiket) {
            if (t.tanggal.equals(tanggal) && t.jam.equals(jam) && t.mobile_no.equals(mobile_no) && t.status.equals(WAITING)) {
                return t;
            }
        }
        return null;
    }

    private JsonElement ticket(Layanan l, JsonObject b) {
        if (!l.get("buka").equals("1")) {
            return error("1", "Layanan sudah tutup");
        }
        Tiket held = find(l, today(), "", b.get("mobile_no").getAsString());
        if (held != null) {
            JsonObject o = error("2", "Nomor ini sudah memiliki tiket " + held.nomor_antrian);
            o.add("Data", ticketData(held));
            return o;
        }
        return ok(ticketData(add(l, today(), "", b)));
    }

    private JsonElement next(Layanan l) {
        List<Tiket> w = waiting(l, today());
        if (w.isEmpty()) {
            return error("1", "Tidak ada antrian");
        }
        return ok(called(l, w.get(0)));
    }

    private JsonObject called(Layanan l, Tiket t) {
        t.status = CALLED;
        l.last_call = t.nomor_antrian;
        l.last_nama = t.nama;
        status(l, "CALL");
        JsonObject d = new JsonObject();
        d.addProperty("nomor_antrian", t.nomor_antrian);
        d.addProperty("nama", t.nama);
        d.addProperty("tanggal", t.tanggal);
        d.addProperty("status", t.status);
        d.addProperty("timestamp", LocalDateTime.now().withNano(0).toString());
        return d;
    }

    /** Call by booking code: the number's sequence and, for hour bookings, its hour "HH". */
    private JsonElement call(Layanan l, JsonObject b) {
        String jam = b.get("jam").getAsString();
        for (Tiket t : sorted(l, today())) {
            if (Integer.toString(t.seq).equals(b.get("no_antrian").getAsString())
                    && t.mobile_no.equals(b.get("mobile_no").getAsString())
                    && (jam.isEmpty() ? t.jam.isEmpty() : t.jam.startsWith(jam))) {
                return ok(called(l, t));
            }
        }
        return error("1", "Tiket tidak ditemukan");
    }

    private JsonElement broadcast(Layanan l, JsonObject b) {
        publish(l, error("1", b.get("message").getAsString()));
        return ok(null);
    }

    private JsonArray list(Layanan l, String tanggal, String jam) {
        JsonArray a = new JsonArray();
        for (Tiket t : sorted(l, tanggal)) {
            if (jam != null && !t.jam.equals(jam)) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("nomor_antrian", t.nomor_antrian);
            o.addProperty("nama", t.nama);
            o.addProperty("mobile_no", t.mobile_no);
            o.addProperty("status", t.status);
            o.addProperty("timestamp", t.timestamp);
            if (t.catatan != null) {
                o.addProperty("catatan", t.catatan);
            }
            a.add(o);
        }
        return a;
    }

    /** The bookable days: tomorrow and the book_day - 1 days after it. */
    private List<LocalDate> days(Layanan l) {
        List<LocalDate> days = new ArrayList<>();
        for (int i = 1; i <= Integer.parseInt(l.get("book_day")); i++) {
            days.add(LocalDate.now().plusDays(i));
        }
        return days;
    }

    static String hari(LocalDate d) {
        return HARI[d.getDayOfWeek().getValue() - 1];
    }

    private JsonArray hariList(Layanan l) {
        JsonArray a = new JsonArray();
        for (LocalDate d : days(l)) {
            JsonObject o = new JsonObject();
            o.addProperty("tanggal", d.toString());
            o.addProperty("label", hari(d) + ", " + d.getDayOfMonth() + " " + BULAN[d.getMonthValue() - 1]);
            o.addProperty("hari", hari(d));
            a.add(o);
        }
        return a;
    }

    private List<String> hours(Layanan l, int from) {
        List<String> hours = new ArrayList<>();
        int open = Integer.parseInt(l.get("jam_buka").substring(0, 2));
        int close = Integer.parseInt(l.get("jam_tutup").substring(0, 2));
        for (int h = Math.max(open, from); h <= close; h++) {
            hours.add(String.format("%02d:00", h));
        }
        return hours;
    }

    private JsonArray jamList(Layanan l, int from) {
        JsonArray a = new JsonArray();
        for (String h : hours(l, from)) {
            JsonObject o = new JsonObject();
            o.addProperty("jam", h);
            a.add(o);
        }
        return a;
    }

    private JsonObject validJam(Layanan l) {
        JsonArray byDay = new JsonArray();
        for (String h : HARI) {
            JsonObject o = new JsonObject();
            o.addProperty("hari", h);
            o.add("data", jamList(l, 0));
            byDay.add(o);
        }
        JsonObject d = new JsonObject();
        d.add("list_tanggal", hariList(l));
        d.add("list_jam", byDay);
        return d;
    }

    private JsonObject slotStatus(Layanan l, String tanggal, String jam) {
        List<Tiket> s = slot(l, tanggal, jam);
        int waiting = 0;
        for (Tiket t : s) {
            waiting += t.status.equals(WAITING) ? 1 : 0;
        }
        JsonObject d = new JsonObject();
        d.addProperty("next_ticket", number(l, jam, nextSeq(l, tanggal, jam)));
        d.addProperty("sisa_antrian", Integer.toString(waiting));
        return d;
    }

    /** 0: free, 1: partly booked, 2: full. */
    private int fullness(Layanan l, int booked) {
        return booked == 0 ? 0 : booked < Integer.parseInt(l.get("book_max")) ? 1 : 2;
    }

    private JsonArray jamGroups(Layanan l, String tanggal) {
        JsonArray a = new JsonArray();
        for (String h : hours(l, 0)) {
            List<Tiket> s = slot(l, tanggal, h);
            JsonObject o = new JsonObject();
            o.addProperty("jam", h);
            if (s.isEmpty()) {
                o.addProperty("data", "");
            } else {
                o.add("data", list(l, tanggal, h));
            }
            o.addProperty("reservasi", Integer.toString(s.size()));
            o.addProperty("status", Integer.toString(fullness(l, s.size())));
            a.add(o);
        }
        return a;
    }

    /** Per bookable day: the bookings and the fullness (an hour service is full when all hours are). */
    private JsonArray perDay(Layanan l) {
        JsonArray a = new JsonArray();
        boolean hourly = l.get("book_mode").equals("2");
        int max = Integer.parseInt(l.get("book_max")) * (hourly ? hours(l, 0).size() : 1);
        for (LocalDate d : days(l)) {
            int booked = sorted(l, d.toString()).size();
            JsonObject o = new JsonObject();
            o.addProperty("reservasi", booked);
            o.addProperty("status", booked == 0 ? 0 : booked < max ? 1 : 2);
            a.add(o);
        }
        return a;
    }

    private JsonElement book(Layanan l, String tanggal, String jam, JsonObject b) {
        Tiket held = find(l, tanggal, jam, b.get("mobile_no").getAsString());
        if (held != null) {
            JsonObject o = error("2", "Nomor ini sudah melakukan reservasi");
            o.add("Data", ticketData(held));
            return o;
        }
        if (slot(l, tanggal, jam).size() >= Integer.parseInt(l.get("book_max"))) {
            return error("1", "Kuota reservasi sudah penuh");
        }
        return ok(ticketData(add(l, tanggal, jam, b)));
    }

    private JsonElement cancel(Layanan l, JsonObject b, String jam) {
        Tiket t = find(l, b.get("tanggal").getAsString(), jam, b.get("mobile_no").getAsString());
        if (t == null || !Integer.toString(t.seq).equals(b.get("no_antrian").getAsString())) {
            return error("1", "Reservasi tidak ditemukan");
        }
        l.tiket.remove(t);
        if (t.tanggal.equals(today())) {
            status(l, "PRINT");
        }
        JsonObject d = new JsonObject();
        d.addProperty("nomor_antrian", t.nomor_antrian);
        return ok(d);
    }
}
