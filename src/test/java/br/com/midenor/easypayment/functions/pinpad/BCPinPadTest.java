package br.com.midenor.easypayment.functions.pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.midenor.easypayment.data.domain.request.GoOnChipInfo;
import br.com.midenor.easypayment.enummeration.ServiceErrorEnum;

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
    public void goOnChipRequestsOnlyTheNameTagsMissingFromTheProductList() {
        GoOnChipInfo info = new GoOnChipInfo();
        info.setTlvData("5F2A9F1282");
        String frame = BCPinPad.PP_GoOnChip(info);
        assertTrue(frame.contains("0095F2A9F1282504F9F0B"));
    }
}
