/*
 * Decodes its bytes as UTF-8 and, while being constructed, looks up a fixed list of tags as hex
 * text or text, then a final tag as raw bytes. None of the results are kept, so later reads must
 * call the inherited lookups again, and each one walks the entries from index 4.
 */
package io.talbevo.sdk.smartcard.reader.uae;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class UaeDataGroupB extends DataGroupFile {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    public UaeDataGroupB(byte[] data) {
        super(data, CHARSET);
    }

    @Override
    public void parse() {
        // Reads each tag; the values are not kept.
        getHexValue(0x2316);
        getHexValue(0xe317);
        getHexValue(0xa318);
        getHexValue(0xe319);
        getHexValue(0x231a);
        getStringValue(0xa31b);
        getStringValue(0xe31c);
        getHexValue(0x231d);
        getStringValue(0xa31e);
        getStringValue(0xe31f);
        getStringValue(0xe320);
        getStringValue(0xa321);
        getStringValue(0xe322);
        getHexValue(0x2323);
        getStringValue(0xa324);
        getStringValue(0xe325);
        getStringValue(0xa326);
        getStringValue(0xe327);
        getStringValue(0xe328);
        getStringValue(0xe329);
        getStringValue(0xe32a);
        findTagValue(0x632b);
    }
}
