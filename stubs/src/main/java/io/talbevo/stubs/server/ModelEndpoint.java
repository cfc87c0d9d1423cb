/*
 * Part of the server stand-in (ServerStandIn registers it): serves the downloadable stand-in models
 * ID_CS_V2, ID_SC_V2 and ID_QD_V3 (stubs/src/main/resources/models, float pairs read by the
 * TensorFlow Lite stand-in) at GET api/v1/ml/<MODEL>, as DownloadWorker fetches them: no Authorization,
 * the hex SHA-256 of the file in UQ-File-Digest, and 204 when If-Modified-Since is not older than the
 * models' date.
 */
package io.talbevo.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HexFormat;

final class ModelEndpoint {
    static final String[] MODELS = {"ID_CS_V2", "ID_SC_V2", "ID_QD_V3"};
    /** When the served models last changed. */
    static final ZonedDateTime MODELS_DATE = ZonedDateTime.parse("Mon, 01 Jan 2024 00:00:00 GMT", DateTimeFormatter.RFC_1123_DATE_TIME);

    static void register(ServerStandIn server) {
        for (String model : MODELS) {
            server.addEndpoint("GET", "api/v1/ml/" + model, false, (exchange, session) -> serve(exchange, model));
        }
    }

    private static void serve(HttpExchange exchange, String model) throws IOException {
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        try {
            if (since != null && !ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).isBefore(MODELS_DATE)) {
                ServerStandIn.sendNoContent(exchange);
                return;
            }
        } catch (DateTimeParseException e) {
            throw new ServerStandIn.Failure(400, "INVALID_INPUT", "If-Modified-Since is no HTTP date: " + since);
        }
        byte[] bytes;
        try (InputStream in = ModelEndpoint.class.getResourceAsStream("/models/" + model)) {
            bytes = in.readAllBytes();
        }
        try {
            exchange.getResponseHeaders().set("UQ-File-Digest", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(MODELS_DATE));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
