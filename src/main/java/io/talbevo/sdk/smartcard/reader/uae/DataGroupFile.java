/*
 * Base for data files laid out as a 4-byte prefix followed by entries, each a 2-byte tag, a 2-byte
 * length and the value. The constructor stores the bytes and charset, then calls the subclass
 * parse. parse reads fields through findTagValue or through its hex and text wrappers, which
 * return null for absent or empty values.
 */
package io.talbevo.sdk.smartcard.reader.uae;

import java.nio.charset.Charset;
import java.util.Arrays;

import io.talbevo.sdk.core.SdkUtils;
import net.sf.scuba.util.Hex;

public abstract class DataGroupFile {
    public final byte[] data;
    public final Charset charset;

    public DataGroupFile(byte[] data, Charset charset) {
        this.data = data;
        this.charset = charset;

        // parse runs while the subclass is still being constructed, after both fields above are
        // set. Any subclass field that has an initializer is reset once this constructor returns.
        parse();
    }

    public String getHexValue(int tag) {
        byte[] bytes = findTagValue(tag);

        if (bytes.length > 0) {
            return Hex.toHexString(bytes);
        }

        return null;
    }

    public abstract void parse();

    public String getStringValue(int tag) {
        byte[] bytes = findTagValue(tag);

        if (bytes.length > 0) {
            return new String(bytes, this.charset);
        }

        return null;
    }

    // Walks 2-byte tag / 2-byte length / value entries starting after the first 4 bytes.
    public byte[] findTagValue(int tag) {
        // A header is read only while at least five bytes remain from i. For an entry at index 4
        // whose tag reads as 0xe101 with length 3, a match copies indexes 8 to 10; otherwise i
        // moves on to 11.
        for (int i = 4; i < data.length - 4; ) {
            int ftag = SdkUtils.bytesToInt(Arrays.copyOfRange(data, i, i + 2), 2);
            i += 2;
            int len = SdkUtils.bytesToInt(Arrays.copyOfRange(data, i, i + 2), 2);
            i += 2;
            if (ftag == tag) {
                if (len > 0) {
                    return Arrays.copyOfRange(data, i, i + len);
                } else {
                    return new byte[0];
                }
            }
            if (len > 0) {
                i += len;
            }
        }
        return new byte[0];
    }

}
