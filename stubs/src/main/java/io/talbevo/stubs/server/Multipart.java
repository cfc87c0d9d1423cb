/*
 * Stand-in for the SDK's server: these machines can't reach the real https://id.dev.idverify.example/,
 * so ServerStandIn answers the SDK locally. This class reads the multipart/form-data bodies that the
 * SDK's MultipartHttpRequest writes: "--boundary" CRLF, part headers (Content-Disposition with name and
 * filename, Content-Type, ...), an empty line, the part's bytes, CRLF, and "--boundary--" at the end.
 */
package io.talbevo.stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Multipart {
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("(?i)[;\\s]filename=\"([^\"]*)\"");
    private static final Pattern CONTENT_TYPE = Pattern.compile("(?im)^content-type:\\s*(.*?)\\s*$");
    private static final byte[] HEADERS_END = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    /** One part; fileName and contentType are null when the part did not say them. */
    record Part(String name, String fileName, String contentType, byte[] data) {
        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private Multipart() {
    }

    /** The parts by name, in body order; throws IllegalArgumentException on a malformed body. */
    static Map<String, Part> parse(String contentType, byte[] body) {
        Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            throw new IllegalArgumentException("Content-Type has no multipart boundary");
        }
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        // The first delimiter has no CRLF before it; every later one ends the part before it.
        int at = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) - 2;
        while (at >= -2) {
            int start = at + delimiter.length;
            if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
                return parts; // the closing delimiter
            }
            int headersEnd = indexOf(body, HEADERS_END, start);
            int end = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (end < 0) {
                throw new IllegalArgumentException("unterminated multipart part");
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = NAME.matcher(headers);
            Matcher fileName = FILE_NAME.matcher(headers);
            Matcher type = CONTENT_TYPE.matcher(headers);
            if (!name.find()) {
                throw new IllegalArgumentException("multipart part without a name");
            }
            parts.put(name.group(1), new Part(name.group(1), fileName.find() ? fileName.group(1) : null,
                    type.find() ? type.group(1) : null, Arrays.copyOfRange(body, headersEnd + 4, end)));
            at = end;
        }
        throw new IllegalArgumentException("multipart body without its delimiters");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
