/*
 * Looks up two tags as raw bytes during construction and keeps neither, adding no state of its
 * own.
 */
package io.talbevo.sdk.smartcard.reader.uae;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class UaeDataGroupH extends DataGroupFile{
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    public UaeDataGroupH(byte[] data) {
        super(data, CHARSET);
    }

    @Override
    public void parse() {
        // Reads each tag; the values are not kept.
        findTagValue(0x6732);
        findTagValue(0x6733);
    }
}
