package io.talbevo.sdk.smartcard.reader.uae;

import java.io.IOException;

import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ISO7816;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.jmrtd.DefaultFileSystem;
import org.jmrtd.PassportService;
import org.jmrtd.protocol.ReadBinaryAPDUSender;
import org.jmrtd.protocol.SecureMessagingWrapper;

/**
 * PassportService for the UAE ID card: it selects appletAid instead of the ICAO applet, tells the
 * applet version from the select answer and reads whole elementary files of the selected applet.
 * BAC (doBAC) is the inherited one.
 */
public class IdService extends PassportService {
    /** The card's main applet and, on V1 cards, the applet holding the address files. */
    public static final byte[] UAE_APPLET_AID = {(byte) 0xA0, 0x00, 0x00, 0x07, 0x54, 0x41, 0x4C, 0x01};
    public static final byte[] UAE_APPLET_AID_EXT = {(byte) 0xA0, 0x00, 0x00, 0x07, 0x54, 0x41, 0x4C, 0x02};

    /** File ids: DG1..DG7 are 0x0201..0x0207; the address files are DG2 and DG3 of the second applet. */
    public static final int EF_DG6 = 0x0206;
    public static final int EF_DG7 = 0x0207;
    public static final int EF_APP1_DG2 = 0x0302;
    public static final int EF_APP1_DG3 = 0x0303;

    public enum AppletVersion { V1, V2 }

    private final int maxBlockSize;
    private final DefaultFileSystem fileSystem;
    /**
     * setAppletAid changes which applet the next sendSelectApplet selects, such as the address
     * applet on V1 cards.
     */
    private byte[] appletAid = UAE_APPLET_AID;
    private AppletVersion appletVersion;

    public IdService(CardService service, int maxBlockSize, boolean isSFIEnabled, boolean shouldCheckMAC) {
        super(service, NORMAL_MAX_TRANCEIVE_LENGTH, maxBlockSize, isSFIEnabled, shouldCheckMAC);
        this.maxBlockSize = maxBlockSize;
        // File reads go through this separate file system, and getFileContent hands it the current
        // secure messaging wrapper before each read.
        this.fileSystem = new DefaultFileSystem(new ReadBinaryAPDUSender(service), isSFIEnabled);
    }

    public byte[] getAppletAid() {
        return appletAid;
    }

    public void setAppletAid(byte[] appletAid) {
        this.appletAid = appletAid;
    }

    /** Null until an applet was selected. */
    public AppletVersion getAppletVersion() {
        return appletVersion;
    }

    /**
     * Selects appletAid, under secure messaging once BAC has set it up. The version is told by the
     * answer: a V2 applet answers the select with data (its file control information), a V1 applet
     * with the status word alone.
     */
    @Override
    public void sendSelectApplet(boolean hasPACESucceeded) throws CardServiceException {
        // P1 0x04 selects by AID; P2 0x00 asks for the first occurrence with its FCI; Ne 256 lets
        // that answer be up to 256 bytes.
        CommandAPDU select = new CommandAPDU(ISO7816.CLA_ISO7816, ISO7816.INS_SELECT_FILE, 0x04, 0x00, appletAid, 256);
        SecureMessagingWrapper wrapper = getWrapper();
        // Before BAC there is no wrapper, and the select goes out in plain.
        ResponseAPDU response = wrapper == null ? transmit(select) : wrapper.unwrap(transmit(wrapper.wrap(select)));
        // 0x9000 is the ISO 7816 success status; any other status throws and leaves appletVersion
        // as it was.
        if (response.getSW() != 0x9000) {
            throw new CardServiceException("Selecting the applet failed", response.getSW());
        }
        appletVersion = response.getData().length > 0 ? AppletVersion.V2 : AppletVersion.V1;
    }

    /** The whole elementary file fid of the selected applet; a missing file throws with SW 0x6A82. */
    public synchronized byte[] getFileContent(int fid) throws CardServiceException, IOException {
        // The wrapper is fetched on every call, because BAC may set it up after construction.
        fileSystem.setWrapper(getWrapper());
        // synchronized keeps the select and the reads of one file from interleaving with another
        // call's commands on the same card.
        fileSystem.selectFile((short) fid);
        try (CardFileInputStream in = new CardFileInputStream(maxBlockSize, fileSystem)) {
            return in.readAllBytes();
        }
    }
}
