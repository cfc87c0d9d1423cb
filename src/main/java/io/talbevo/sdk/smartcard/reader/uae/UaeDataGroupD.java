/*
 * Looks up two tags as raw bytes while being constructed and keeps neither, adding no fields to
 * DataGroupFile.
 */
package io.talbevo.sdk.smartcard.reader.uae;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class UaeDataGroupD extends DataGroupFile {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    public UaeDataGroupD(byte[] data) {
        super(data, CHARSET);
    }

    @Override
    public void parse() {
        // Reads each tag; the values are not kept.
        findTagValue(0x6203);
        findTagValue(0x6204);
    }
}
