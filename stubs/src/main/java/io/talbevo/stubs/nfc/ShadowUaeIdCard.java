/*
 * Stand-in for a UAE ID card held to the NFC reader: these machines have no NFC hardware nor card, so
 * this Robolectric shadow of android.nfc.tech.IsoDep answers the APDUs a card would (registered in
 * src/test/resources/robolectric.properties). Its elementary files are the data files
 * uae-id-card/<fid>.hex (hex bytes, '#' starts a comment) in the format DataGroupFile walks: a 4-byte
 * header that is also a BER tag and length (61 82 <2-byte length>, so JMRTD can tell the file's
 * length), then entries of a 2-byte tag, a 2-byte length and the value.
 */
package io.talbevo.stubs.nfc;

import android.nfc.tech.IsoDep;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Random;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class ShadowUaeIdCard extends ShadowIsoDep {
    /** The card's main applet and the V1 card's address applet. */
    static final byte[] MAIN_AID = HexFormat.of().parseHex("a000000754414c01");
    static final byte[] EXT_AID = HexFormat.of().parseHex("a000000754414c02");

    /** The card every IsoDep talks to; tests may change it and reset() it. */
    public static Card card = new Card();

    public static void reset() {
        card = new Card();
    }

    /**
     * Answers every APDU whether or not connect() was called, unlike android.nfc.tech.IsoDep,
     * which throws IllegalStateException until the tag is connected.
     */
    @Implementation
    @Override
    protected byte[] transceive(byte[] apdu) throws IOException {
        return card.answer(apdu);
    }

    public static final class Card {
        /** A V2 card answers the select of its main applet with data; a V1 card with the status word alone, and it refuses BAC. */
        public boolean v2 = true;
        /** Elementary files by file id (data groups 1..7 of both applets, as far as a data file exists); remove one to make it missing. */
        public final Map<Integer, byte[]> files = new HashMap<>();
        private byte[] selectedFile;

        Card() {
            for (int fid : new int[] {0x0201, 0x0301}) {
                for (int dg = 0; dg < 7; dg++) {
                    try (InputStream in = Card.class.getResourceAsStream(String.format("/uae-id-card/%04x.hex", fid + dg))) {
                        if (in != null) {
                            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                            files.put(fid + dg, HexFormat.of().parseHex(text.replaceAll("#.*", "").replaceAll("\\s", "")));
                        }
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            }
        }

        /** The answer (data and status word) to one command APDU. */
        byte[] answer(byte[] apdu) {
            int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
            byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
            switch (ins) {
                case 0xA4: // SELECT: an applet by AID (P1 04) or an elementary file by id (P1 02)
                    if (p1 == 0x04 && Arrays.equals(data, MAIN_AID)) {
                        selectedFile = null;
                        return v2 ? concat(new byte[] {0x6F, 0x0A, (byte) 0x84, 0x08}, MAIN_AID, sw(0x9000)) : sw(0x9000);
                    }
                    if (p1 == 0x04 && Arrays.equals(data, EXT_AID)) {
                        selectedFile = null;
                        return sw(0x9000);
                    }
                    if (p1 == 0x02 && data.length == 2 && files.containsKey((data[0] & 0xFF) << 8 | data[1] & 0xFF)) {
                        selectedFile = files.get((data[0] & 0xFF) << 8 | data[1] & 0xFF);
                        return sw(0x9000);
                    }
                    return sw(0x6A82);
                case 0xB0: // READ BINARY at offset P1P2, Le bytes (0 means 256)
                    if (selectedFile == null) {
                        return sw(0x6986);
                    }
                    int offset = p1 << 8 | p2, le = apdu.length == 5 && apdu[4] != 0 ? apdu[4] & 0xFF : 256;
                    if (offset > selectedFile.length) {
                        return sw(0x6B00);
                    }
                    return concat(Arrays.copyOfRange(selectedFile, offset, Math.min(selectedFile.length, offset + le)), sw(0x9000));
                case 0x84: // GET CHALLENGE, the first step of BAC
                    byte[] challenge = new byte[8];
                    new Random().nextBytes(challenge);
                    return v2 ? sw(0x6D00) : concat(challenge, sw(0x9000));
                case 0x82: // EXTERNAL AUTHENTICATE: this card refuses BAC
                    return sw(0x6982);
                default:
                    return sw(0x6D00);
            }
        }

        private static byte[] sw(int sw) {
            return new byte[] {(byte) (sw >> 8), (byte) sw};
        }

        private static byte[] concat(byte[]... parts) {
            byte[] all = new byte[Arrays.stream(parts).mapToInt(p -> p.length).sum()];
            int at = 0;
            for (byte[] part : parts) {
                System.arraycopy(part, 0, all, at, part.length);
                at += part.length;
            }
            return all;
        }
    }
}
