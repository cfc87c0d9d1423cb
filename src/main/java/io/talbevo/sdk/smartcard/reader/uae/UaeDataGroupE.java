/*
 * Builds an IdCardData during construction from one tag per field. Fourteen fields are strings:
 * eleven are read as UTF-8 text and three as hex text of the raw bytes. One further tag is kept as
 * raw signature bytes. Every lookup is an independent scan from the start of the data, so the
 * order of the calls in parse does not change the result.
 */
package io.talbevo.sdk.smartcard.reader.uae;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class UaeDataGroupE extends DataGroupFile {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    /**
     * Assigned by parse while the superclass constructor runs, so it must stay without an
     * initializer; one would reset it to the initializer's value afterwards.
     */
    public IdCardData parsedData;

    public UaeDataGroupE(byte[] data) {
        super(data, CHARSET);
    }

    @Override
    public void parse() {
        String idType = getStringValue(0xe305);
        // These values are not converted to dates. They are hex strings of the stored bytes, or
        // null when the tag is missing or empty.
        String issueDate = getHexValue(0x4306);
        String expiryDate = getHexValue(0x4307);
        String arabicTitle = getStringValue(0xa308);
        String arabicFullName = getStringValue(0xa309);
        String title = getStringValue(0xe30a);
        String fullName = getStringValue(0xe30b);
        String sex = getStringValue(0xe30c);
        String arabicNationality = getStringValue(0xa30d);
        String nationality = getStringValue(0xe336);
        String nationalityCode = getStringValue(0xe30e);
        String dateOfBirth = getHexValue(0x430f);
        String placeOfBirthAr = getStringValue(0xa337);
        String placeOfBirth = getStringValue(0xe338);
        // Unlike the string fields, this is never null: a missing or empty tag yields an empty
        // array.
        byte[] signature = findTagValue(0x6312);
        parsedData = new IdCardData(idType, issueDate, expiryDate, arabicTitle, arabicFullName, title, fullName,
                sex, arabicNationality, nationality, nationalityCode, dateOfBirth, placeOfBirthAr, placeOfBirth, signature);
    }

    /**
     * Plain value holder. Its fields are final, but the signature array is kept by reference, so
     * its contents can still change.
     */
    public static class IdCardData {
        public final String idType;
        public final String issueDate;
        public final String expiryDate;
        public final String arabicTitle;
        public final String arabicFullName;
        public final String title;
        public final String fullName;
        public final String sex;
        public final String arabicNationality;
        public final String nationality;
        public final String nationalityCode;
        public final String dateOfBirth;
        public final String placeOfBirthAr;
        public final String placeOfBirth;
        public final byte[] cardHolderDataSignature;

        public IdCardData(String idType, String issueDate, String expiryDate,
                          String arabicTitle, String arabicFullName, String title, String fullName,
                          String sex, String arabicNationality, String nationality, String nationalityCode,
                          String dateOfBirth, String placeOfBirthAr, String placeOfBirth, byte[] cardHolderDataSignature) {
            this.idType = idType;
            this.issueDate = issueDate;
            this.expiryDate = expiryDate;
            this.arabicTitle = arabicTitle;
            this.arabicFullName = arabicFullName;
            this.title = title;
            this.fullName = fullName;
            this.sex = sex;
            this.arabicNationality = arabicNationality;
            this.nationality = nationality;
            this.nationalityCode = nationalityCode;
            this.dateOfBirth = dateOfBirth;
            this.placeOfBirthAr = placeOfBirthAr;
            this.placeOfBirth = placeOfBirth;
            this.cardHolderDataSignature = cardHolderDataSignature;
        }

        /**
         * Prints every field value in full, with the signature bytes listed by Arrays.toString.
         */
        @Override
        public String toString() {
            return "Data{" +
                    "idType='" + idType + '\'' +
                    ", issueDate='" + issueDate + '\'' +
                    ", expiryDate='" + expiryDate + '\'' +
                    ", arabicTitle='" + arabicTitle + '\'' +
                    ", arabicFullName='" + arabicFullName + '\'' +
                    ", title='" + title + '\'' +
                    ", fullName='" + fullName + '\'' +
                    ", sex='" + sex + '\'' +
                    ", arabicNationality='" + arabicNationality + '\'' +
                    ", nationality='" + nationality + '\'' +
                    ", nationalityCode='" + nationalityCode + '\'' +
                    ", dateOfBirth='" + dateOfBirth + '\'' +
                    ", placeOfBirthAr='" + placeOfBirthAr + '\'' +
                    ", placeOfBirth='" + placeOfBirth + '\'' +
                    ", cardHolderDataSF3Signature=" + Arrays.toString(cardHolderDataSignature) +
                    '}';
        }
    }
}
