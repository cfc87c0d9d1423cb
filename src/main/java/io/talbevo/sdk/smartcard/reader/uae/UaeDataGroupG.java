/*
 * Keeps the raw bytes of one tag as rootCertificate, an empty array when the tag is absent, and
 * prints them in toString.
 */
package io.talbevo.sdk.smartcard.reader.uae;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class UaeDataGroupG extends DataGroupFile {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    /**
     * Filled during the superclass constructor; an initializer here would overwrite it.
     */
    public byte[] rootCertificate;

    public UaeDataGroupG(byte[] data) {
        super(data, CHARSET);
    }

    @Override
    public void parse() {
       this.rootCertificate = findTagValue(0x661f);
    }

    @Override
    public String toString() {
        return "DG6File{" +
                "rootCertificate=" + Arrays.toString(rootCertificate) +
                '}';
    }
}
