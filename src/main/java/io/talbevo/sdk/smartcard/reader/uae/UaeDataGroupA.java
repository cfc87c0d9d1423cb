/*
 * Decodes its tag-length-value bytes as UTF-8 and, during construction, looks up a fixed set of
 * tags: some as hex text, some as text, and the last as raw bytes. Nothing is stored, so callers
 * get values only through the inherited lookup methods, each of which rescans the data from its
 * start.
 */
package io.talbevo.sdk.smartcard.reader.uae;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class UaeDataGroupA extends DataGroupFile {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    public UaeDataGroupA(byte[] data) {
        super(data, CHARSET);
    }

    @Override
    public void parse() {
        // Reads each tag; the values are not kept.
        getHexValue(0x2201);
        getHexValue(0xe202);
        getHexValue(0x2203);
        getStringValue(0xa204);
        getStringValue(0xe205);
        getHexValue(0x2206);
        getStringValue(0xa207);
        getStringValue(0xe208);
        getStringValue(0xa209);
        getStringValue(0xe20a);
        getStringValue(0xe20b);
        getHexValue(0x220c);
        getStringValue(0xa20d);
        getStringValue(0xe20e);
        getStringValue(0xa20f);
        getStringValue(0xe210);
        getStringValue(0xe211);
        getStringValue(0xe212);
        getStringValue(0xe213);
        getStringValue(0xe214);
        findTagValue(0x6215);
    }
}
