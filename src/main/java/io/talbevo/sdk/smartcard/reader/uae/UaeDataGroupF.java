/*
 * Decodes its bytes as UTF-8 and, while being constructed, looks up a long fixed list of tags as
 * hex text, as text or, for the final tag, as raw bytes, storing none of the results.
 */
package io.talbevo.sdk.smartcard.reader.uae;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class UaeDataGroupF extends DataGroupFile {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    public UaeDataGroupF(byte[] data) {
        super(data, CHARSET);
    }

    @Override
    public void parse() {
        // Reads each tag; the values are not kept.
        getHexValue(0x2515);
        // Each lookup rescans from index 4, so this parse makes one full pass over the data for
        // every tag listed; adding tags adds passes.
        getStringValue(0xa539);
        getStringValue(0xe53a);
        getStringValue(0xe520);
        getStringValue(0xa521);
        getStringValue(0xe522);
        getHexValue(0x2523);
        getStringValue(0xa524);
        getStringValue(0xe525);
        getHexValue(0x2516);
        getStringValue(0xe517);
        getHexValue(0x2518);
        getHexValue(0x2519);
        getStringValue(0xa51a);
        getHexValue(0x251b);
        getStringValue(0xe51c);
        getHexValue(0x451d);
        getStringValue(0xe526);
        getHexValue(0x2527);
        getStringValue(0xe528);
        getStringValue(0xa53b);
        getStringValue(0xe53c);
        getHexValue(0x4529);
        getHexValue(0x452a);
        getHexValue(0x252b);
        getStringValue(0xa53d);
        getStringValue(0xe53e);
        getStringValue(0xa52c);
        getStringValue(0xe52d);
        getHexValue(0x252e);
        getStringValue(0xa53f);
        getStringValue(0xe540);
        getStringValue(0xa52f);
        getStringValue(0xe530);
        getStringValue(0x4531);
        getStringValue(0xa510);
        getStringValue(0xe511);
        findTagValue(0x651e);
    }
}
