package br.com.midenor.easypayment.functions.pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import android.bluetooth.BluetoothSocket;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import br.com.midenor.easypayment.data.domain.request.GoOnChipInfo;
import br.com.midenor.easypayment.enummeration.BcCommands;
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;
import br.com.midenor.easypayment.functions.communication.CommunicateBluetooth;
import br.com.midenor.easypayment.functions.communication.CommunicateSerial;
import garbeno.garbeno_2;

@RunWith(RobolectricTestRunner.class)
public class BCPinPadTest {

    @Test
    public void framesCarryLengthPrefixedParamsAndXmodemCrc() {
        assertEquals("\u0016GIN00200\u0017\u00EE\u00CA", BCPinPad.PP_GetInfo());
        assertEquals("\u0016OPN\u0017\u00A8\u00A9", BCPinPad.PP_Open());
    }

    @Test
    public void displayShowsAccentFreeUpperCaseTextPaddedToTwoLines() throws Exception {
        String frame = new PinPadFunctions().showScreen("cartão");
        assertEquals("DSP032" + String.format("%-32s", "CARTAO"), frame.substring(1, frame.length() - 3));
        // Error screens centre each of their two parts on a 16-column line.
        assertEquals(32, ServiceErrorEnum.TIME_OUT.toString().length());
        assertEquals(" Tempo esgotado ", ServiceErrorEnum.TIME_OUT.toString().substring(0, 16));
    }

    @Test
    public void closeFrameChecksumCoversTheAccentedBytesSent() throws Exception {
        assertEquals("\u0016CLO032" + String.format("%-32s", "CAF\u00C9") + "\u0017\u00E1\u00F3",
                new PinPadFunctions().closePort("caf\u00E9"));
    }

    @Test
    public void bluetoothKeepsASecondReplyThatCameInTheSameBurst() throws Exception {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        OutputStream in = ((ShadowBluetoothSocket) Shadow.extract(socket)).getInputStreamFeeder();
        in.write("\u0016DSP000\u0017AB\u0016RMC000\u0017CD".getBytes(StandardCharsets.ISO_8859_1));
        in.close();
        CommunicateBluetooth link = new CommunicateBluetooth(socket);
        assertEquals("DSP000", link.readBluetoothData());
        assertEquals("RMC000", link.readBluetoothData());
    }

    @Test
    public void usbFindsAnEtbAtAChunksEndAndLogsNoCardData() throws Exception {
        // The first reply ends a chunk at its ETB; its CRC bytes (one a low value) come in the next.
        Iterator<String> chunks = List.of("\u0016DSP000\u0017", "A\u0001",
                "\u0016GCR0000164761739001010010\u0017AB").iterator();
        CommunicateSerial link = new CommunicateSerial(new garbeno_2(null) {
            @Override
            public int read(byte[] dest, int size) {
                if (!chunks.hasNext()) return -1;
                byte[] b = chunks.next().getBytes(StandardCharsets.ISO_8859_1);
                System.arraycopy(b, 0, dest, 0, b.length);
                return b.length;
            }

            @Override
            public int write(byte[] src, int size) {
                return size;
            }
        });
        assertEquals("DSP000", link.readBluetoothData());
        assertEquals("GCR0000164761739001010010", link.sendAndWaitAnswer("", BcCommands.PP_GET_CARD));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("4761739001010010")));
    }

    @Test
    public void goOnChipRequestsOnlyTheNameTagsMissingFromTheProductList() {
        GoOnChipInfo info = new GoOnChipInfo();
        info.setTlvData("5F2A9F1282");
        String frame = BCPinPad.PP_GoOnChip(info);
        assertTrue(frame.contains("0095F2A9F1282504F9F0B"));
    }
}
