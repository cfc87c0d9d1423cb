/*
 * Reads two UTF-8 text tags during construction and keeps them together as an IdNumberData, which
 * toString reports.
 */
package io.talbevo.sdk.smartcard.reader.uae;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class UaeDataGroupC extends DataGroupFile {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    /**
     * Set by parse inside the superclass constructor; an initializer here would overwrite that
     * value afterwards.
     */
    public IdNumberData dg1Data;

    public UaeDataGroupC(byte[] data) {
        super(data, CHARSET);
    }

    @Override
    public void parse() {
        // Either string is null when its tag is missing or has zero length.
        String idNumber = getStringValue(0xe101);
        String cardNumber = getStringValue(0xe102);
        this.dg1Data = new IdNumberData(idNumber, cardNumber);
    }

    @Override
    public String toString() {
        return "DG1File{" +
                "data=" + dg1Data +
                '}';
    }

    public static class IdNumberData {
        public final String idNumber;
        public final String cardNumber;

        public IdNumberData(String idNumber, String cardNumber) {
            this.idNumber = idNumber;
            this.cardNumber = cardNumber;
        }

        @Override
        public String toString() {
            return "Data{" +
                    "idNumber='" + idNumber + '\'' +
                    ", cardNumber='" + cardNumber + '\'' +
                    '}';
        }
    }
}
