/*
 * Stand-in for the SDK's server: these machines can't reach the real https://id.dev.idverify.example/,
 * so tests and the example start this small HTTPS server in-process on 127.0.0.1:443. The JVM reaches
 * it by name through a hosts file (-Djdk.net.hosts.file=stubs/hosts) and trusts its self-signed
 * certificate through -Djavax.net.ssl.trustStore=stubs/src/main/resources/truststore.p12. It is written
 * from the SDK's callers; it keeps what each session (UQ-Session-ID) sent in memory and answers from
 * that and from the card data in cards.json (it can't read text off an image).
 */
package io.talbevo.stubs.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServerStandIn {
    public static final String HOST = "id.dev.idverify.example";
    public static final int PORT = 443;
    /** Password of server.p12 (key and self-signed certificate); truststore.p12 needs none. */
    private static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();
    private static final Set<String> DEVICE_INFO_FIELDS = Set.of("deviceModel", "devicePlatform", "deviceVersion",
            "deviceManufacturer", "deviceNfcAvailable", "sdkVersion", "sdkType");
    /** The eight files ReadUaeIdInteractor uploads; idnCn is the card's DG1 (UaeDataGroupC). */
    private static final List<String> READ_FILES = List.of("idnCn", "modifiableData", "nonModifiableData",
            "homeAddress", "workAddress", "photography", "rootCertificate", "signatureImage");
    private static final int TAG_ID_NUMBER = 0xE101;
    private static final int TAG_CARD_NUMBER = 0xE102;

    /** One endpoint: reads the request and sends the whole reply, or throws Failure for an error reply. */
    @FunctionalInterface
    public interface Endpoint {
        void handle(HttpExchange exchange, Session session) throws IOException;
    }

    /** An error reply: the status and the body {"error": error, "message": message} that ErrorResponse reads. */
    public static final class Failure extends RuntimeException {
        final int status;
        final String error;

        public Failure(int status, String error, String message) {
            super(message);
            this.status = status;
            this.error = error;
        }
    }

    /** What one session (the UQ-Session-ID header, "" when absent) sent. */
    public static final class Session {
        public final String id;
        private String nonce, userId, documentNumber;
        private Map<String, Object> backgroundCheck;
        private final List<Map<String, Object>> scans = new ArrayList<>();
        private final List<Map<String, Object>> reads = new ArrayList<>();

        Session(String id) {
            this.id = id;
        }

        /** The session's record as api/v1/info (complete) and api/v1/infop (not complete) send it. */
        public synchronized Map<String, Object> record(boolean complete) {
            return map("sessionId", id, "complete", complete, "nonce", nonce, "userId", userId,
                    "scans", new ArrayList<>(scans), "reads", new ArrayList<>(reads), "backgroundCheck", backgroundCheck);
        }
    }

    private record Route(String method, String path, boolean needsBearer, Endpoint endpoint) {
        boolean matches(String method, String path) {
            return this.method.equals(method) && (this.path.equals(path) || this.path.endsWith("/") && path.startsWith(this.path));
        }
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    private final JsonNode cards;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> errorEvents = new CopyOnWriteArrayList<>();
    private HttpsServer server;
    private ExecutorService executor;

    public ServerStandIn() {
        try (InputStream in = resource("/cards.json")) {
            cards = JSON.readTree(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        addEndpoint("POST", "api/v1/scan", true, this::scan);
        addEndpoint("POST", "api/v1/read/uae/id", true, this::readUaeId);
        addEndpoint("PUT", "api/v1/bc/rdc", true, (exchange, session) -> backgroundCheck(exchange, session, "RDC"));
        addEndpoint("PUT", "api/v1/bc/dowjones", true, (exchange, session) -> backgroundCheck(exchange, session, "DOW_JONES"));
        addEndpoint("GET", "api/v1/info", true, (exchange, session) -> sendJson(exchange, 200, session.record(true)));
        addEndpoint("GET", "api/v1/infop", true, (exchange, session) -> sendJson(exchange, 200, session.record(false)));
        addEndpoint("POST", "api/v1/event/error", true, this::errorEvent);
        ModelEndpoint.register(this);
        // More endpoints (e.g. GET api/v1/ml/<MODEL>, registered as "api/v1/ml/") are added with addEndpoint.
    }

    /**
     * Adds an endpoint for a path without the leading slash; a path ending in "/" matches every path
     * under it. Every request must carry a valid UQ-Device-Info; needsBearer adds the Authorization check.
     */
    public void addEndpoint(String method, String path, boolean needsBearer, Endpoint endpoint) {
        routes.add(new Route(method, path, needsBearer, endpoint));
    }

    /** Listens on 127.0.0.1:443 with TLS until stop(). */
    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try (InputStream in = resource("/server.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_STORE_PASSWORD);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, KEY_STORE_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException("cannot set up TLS for the server stand-in", e);
        }
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "server-stand-in");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::dispatch);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The session's record as api/v1/info sends it, or null when the session sent nothing. */
    public Map<String, Object> sessionRecord(String sessionId) {
        Session session = sessions.get(sessionId);
        return session == null ? null : session.record(true);
    }

    /** Every recorded error event: {"sessionId": UQ-Session-ID or the event's sessionId, "event": EventError JSON}. */
    public List<Map<String, Object>> errorEvents() {
        return List.copyOf(errorEvents);
    }

    /** The EventError bodies recorded for one session. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> errorEvents(String sessionId) {
        return errorEvents.stream().filter(e -> sessionId.equals(e.get("sessionId")))
                .map(e -> (Map<String, Object>) e.get("event")).toList();
    }

    /** Forgets every session and error event. */
    public void reset() {
        sessions.clear();
        errorEvents.clear();
    }

    private void dispatch(HttpExchange exchange) {
        try (exchange) {
            try {
                String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
                String method = exchange.getRequestMethod();
                Route route = routes.stream().filter(r -> r.matches(method, path)).findFirst()
                        .orElseThrow(() -> new Failure(404, "NOT_FOUND", method + " " + path + " is not served"));
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                if (route.needsBearer() && (authorization == null || !authorization.matches("Bearer\\s+\\S.*"))) {
                    throw new Failure(401, "UNAUTHORIZED", "Authorization: Bearer <token> is required");
                }
                if (!isDeviceInfo(exchange.getRequestHeaders().getFirst("UQ-Device-Info"))) {
                    throw new Failure(400, "INVALID_INPUT", "UQ-Device-Info must be base64 of the DeviceInfo JSON");
                }
                route.endpoint().handle(exchange, session(exchange));
            } catch (Failure failure) {
                sendJson(exchange, failure.status, Map.of("error", failure.error, "message", failure.getMessage()));
            } catch (JsonProcessingException e) {
                sendJson(exchange, 400, Map.of("error", "INVALID_INPUT", "message", "malformed JSON: " + e.getOriginalMessage()));
            } catch (Exception e) {
                sendJson(exchange, 500, Map.of("error", "INTERNAL_ERROR", "message", String.valueOf(e)));
            }
        } catch (IOException ignored) {
            // the client went away
        }
    }

    /** Whether the header is base64 of a DeviceInfo JSON (only its string fields, with platform and SDK version). */
    private boolean isDeviceInfo(String header) {
        try {
            JsonNode info = JSON.readTree(Base64.getDecoder().decode(header == null ? "" : header));
            return info != null && info.isObject() && info.hasNonNull("devicePlatform") && info.hasNonNull("sdkVersion")
                    && info.properties().stream().allMatch(f -> DEVICE_INFO_FIELDS.contains(f.getKey()) && f.getValue().isTextual());
        } catch (IllegalArgumentException | IOException e) {
            return false;
        }
    }

    private Session session(HttpExchange exchange) {
        String id = exchange.getRequestHeaders().getFirst("UQ-Session-ID");
        Session session = sessions.computeIfAbsent(id == null ? "" : id, Session::new);
        String nonce = exchange.getRequestHeaders().getFirst("UQ-Nonce");
        String userId = exchange.getRequestHeaders().getFirst("UQ-User-ID");
        synchronized (session) {
            session.nonce = nonce != null ? nonce : session.nonce;
            session.userId = userId != null ? userId : session.userId;
        }
        return session;
    }

    /** POST api/v1/scan?disableExpiryValidation=: documentType, frontImage and optional backImage. */
    private void scan(HttpExchange exchange, Session session) throws IOException {
        Map<String, Multipart.Part> parts = multipart(exchange);
        Multipart.Part typePart = parts.get("documentType");
        Multipart.Part front = parts.get("frontImage");
        Multipart.Part back = parts.get("backImage");
        String type = typePart == null ? "" : typePart.text().trim();
        if (type.isEmpty() || front == null || front.data().length == 0) {
            throw new Failure(400, "INVALID_INPUT", "documentType and frontImage are required");
        }
        JsonNode card = cards.path(type).isObject() ? cards.get(type) : cards.get("DEFAULT");
        Map<String, Object> frontFields = fields(card.path("front"));
        frontFields.put("documentType", type);
        frontFields.putAll(measure(front));
        Map<String, Object> backFields = new LinkedHashMap<>();
        if (back != null) {
            backFields.putAll(fields(card.path("back")));
            backFields.putAll(measure(back));
        }
        Map<String, Object> cardFields = fields(card.path("front"));
        cardFields.putAll(fields(card.path("back")));
        boolean disableExpiryValidation = "true".equals(query(exchange).get("disableExpiryValidation"));
        String expiry = String.valueOf(cardFields.get("dateOfExpiry"));
        if (!disableExpiryValidation && LocalDate.parse("20" + expiry, DateTimeFormatter.BASIC_ISO_DATE).isBefore(LocalDate.now())) {
            throw new Failure(400, "SCAN_DOCUMENT_EXPIRED", "the " + type + " document expired (" + expiry + ")");
        }
        Map<String, Object> ocrOutput = map("requireManualReview", card.path("requireManualReview").asBoolean(false),
                "front", frontFields, "back", backFields);
        Map<String, Object> scan = map("documentType", type, "disableExpiryValidation", disableExpiryValidation);
        scan.putAll(ocrOutput);
        // The reply carries the face image too, not the record: the stand-in can't cut the face out,
        // so it sends the whole front image.
        scan.put("front", new LinkedHashMap<>(frontFields));
        frontFields.put("faceImage", Base64.getEncoder().encodeToString(front.data()));
        synchronized (session) {
            session.scans.add(scan);
            session.documentNumber = (String) cardFields.get("documentNumber");
        }
        sendJson(exchange, 200, ocrOutput);
    }

    /** POST api/v1/read/uae/id: the card number in idnCn must be the scanned document number. */
    private void readUaeId(HttpExchange exchange, Session session) throws IOException {
        Map<String, Multipart.Part> parts = multipart(exchange);
        Map<String, Object> fileSizes = new LinkedHashMap<>();
        for (String name : READ_FILES) {
            if (!parts.containsKey(name)) {
                throw new Failure(400, "INVALID_INPUT", "the read needs the files " + READ_FILES);
            }
            fileSizes.put(name, parts.get(name).data().length);
        }
        byte[] idnCn = parts.get("idnCn").data();
        String cardNumber = tagText(idnCn, TAG_CARD_NUMBER);
        synchronized (session) {
            if (cardNumber == null || !cardNumber.equals(session.documentNumber)) {
                throw new Failure(400, "READ_DOCUMENT_VALIDATION_FAILED", "card number " + cardNumber
                        + " is not the scanned document number " + session.documentNumber);
            }
            session.reads.add(map("cardNumber", cardNumber, "idNumber", tagText(idnCn, TAG_ID_NUMBER), "fileSizes", fileSizes));
        }
        sendNoContent(exchange);
    }

    /** PUT api/v1/bc/rdc and api/v1/bc/dowjones ?enableMonitoring=. */
    private void backgroundCheck(HttpExchange exchange, Session session, String type) throws IOException {
        synchronized (session) {
            session.backgroundCheck = map("type", type, "enableMonitoring", "true".equals(query(exchange).get("enableMonitoring")));
        }
        sendNoContent(exchange);
    }

    /** POST api/v1/event/error with the EventError JSON. */
    private void errorEvent(HttpExchange exchange, Session session) throws IOException {
        JsonNode event = JSON.readTree(exchange.getRequestBody());
        if (event == null || !event.isObject()) {
            throw new Failure(400, "INVALID_INPUT", "the body must be the EventError JSON");
        }
        errorEvents.add(map("sessionId", session.id.isEmpty() ? event.path("sessionId").asText("") : session.id,
                "event", fields(event)));
        sendNoContent(exchange);
    }

    /** Sends body as JSON with the status. */
    public static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** 204, the answer where the SDK asks for Unit. */
    public static void sendNoContent(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(204, -1);
    }

    /** The decoded query parameters (last value wins). */
    public static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static Map<String, Multipart.Part> multipart(HttpExchange exchange) throws IOException {
        try {
            return Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes());
        } catch (IllegalArgumentException e) {
            throw new Failure(400, "INVALID_INPUT", e.getMessage());
        }
    }

    /** What the server measured of an uploaded image: <part>FileName, <part>ByteCount, <part>ContentType. */
    private static Map<String, Object> measure(Multipart.Part part) {
        return map(part.name() + "FileName", part.fileName(), part.name() + "ByteCount", part.data().length,
                part.name() + "ContentType", part.contentType());
    }

    /** A LinkedHashMap (keeps the order, allows null values) of alternating keys and values. */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> fields(JsonNode node) {
        return node.isObject() ? JSON.convertValue(node, LinkedHashMap.class) : new LinkedHashMap<>();
    }

    /**
     * The value of a tag in the UAE card data-group format (smartcard.reader.uae.DataGroupFile): a 4-byte
     * header, then entries of a 2-byte tag, a 2-byte length and the value, all big-endian. Null when absent or empty.
     */
    static String tagText(byte[] data, int tag) {
        for (int i = 4; i < data.length - 4; ) {
            int entryTag = (data[i] & 0xFF) << 8 | data[i + 1] & 0xFF;
            int length = (data[i + 2] & 0xFF) << 8 | data[i + 3] & 0xFF;
            i += 4;
            if (entryTag == tag) {
                return length > 0 ? new String(Arrays.copyOfRange(data, i, i + length), StandardCharsets.UTF_8) : null;
            }
            i += length;
        }
        return null;
    }

    private static InputStream resource(String name) throws IOException {
        return Optional.ofNullable(ServerStandIn.class.getResourceAsStream(name))
                .orElseThrow(() -> new IOException("missing resource " + name));
    }
}
