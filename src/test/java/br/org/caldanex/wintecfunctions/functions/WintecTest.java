/*
 * Checks a helper that prints, drives a display and reads cards, run under Robolectric with native
 * graphics. Receipts parsed from XML are printed through the wintec field, and each completed job
 * calls the onPrintFinished callback, which puts "true" or "false" into the finished queue. The
 * print helper waits on that queue, then decodes the newest file in Printer.printed as a bitmap,
 * whose size and pixels are checked along with the labels' computed positions. Text lines, blank
 * lines and display messages are checked against Printer.printed and DspPos.shown. Card reading is
 * driven by key events sent to an inflated CardReader and by advancing the main looper's clock.
 */
package br.org.caldanex.wintecfunctions.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;

import br.org.caldanex.wintecfunctions.domain.Card;
import br.org.caldanex.wintecfunctions.domain.Label;
import br.org.caldanex.wintecfunctions.domain.Receipt;
import cn.wintec.wtandroidjar.DspPos;
import cn.wintec.wtandroidjar.Printer;
import com.example.usbtest.R;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.simpleframework.xml.core.Persister;

/**
 * Native graphics mode makes the decoded bitmaps hold really drawn pixels, which the ink and
 * colour checks read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WintecTest {

    // Logo at the top (rows 15-95), "LOJA" centred 30 below it, the total right-aligned 10 below that.
    private static final String RECEIPT = "<receipt id='r' idBelowOfReprint='logo'>"
            + "<image id='logo' position='top' marginTop='15'/>"
            + "<label id='store' value='LOJA' belowof='logo' position='center' marginTop='30'/>"
            + "<label id='total' value='TOTAL 12,34' belowof='store' position='right' marginTop='10'/></receipt>";
    /**
     * A full swipe of two tracks. In swipeGivesParsedCard the expected expiry 2512 and service
     * code 101 come from the digits after '=' on the second track.
     */
    private static final String TRACKS = "%B4111111111111111^SILVA/JOAO^2512101000?;4111111111111111=2512101000?";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shared by every print. Each test polls it once per completed job, so a job that never
     * reports makes the poll return null after 30 seconds and the "true" check fail.
     */
    private final BlockingQueue<String> finished = new LinkedBlockingQueue<>();
    /**
     * enablePrinter returns the helper so that setOnPrintFinished can chain on it. The callback is
     * a Kotlin function type, hence the Unit.INSTANCE return.
     */
    private final Wintec wintec = new Wintec().enablePrinter().setOnPrintFinished(ok -> {
        finished.add(String.valueOf(ok));
        return Unit.INSTANCE;
    });

    @Test
    public void printsReceiptAsBitmapWithLabelsInPlace() throws Exception {
        Receipt receipt = new Persister().read(Receipt.class, RECEIPT);
        Bitmap png = print(receipt, false);
        Label store = receipt.getLabels().get(0);
        Label total = receipt.getLabels().get(1);
        // Label y is the baseline, since inked scans upward from it. Store sits at 125, which is
        // 30 below the logo's bottom at 95, and total sits at 154.
        assertEquals(125f, store.getY(), 0f);
        // The bitmap is 374 wide, so the centre is 187: a centred label starts at 187 minus half
        // its width, and a right-aligned one ends at 374.
        assertEquals(187 - store.getWidth() / 2, store.getX(), 0f);
        assertEquals(154f, total.getY(), 0f);
        assertEquals(374 - total.getWidth(), total.getX(), 0f);
        assertEquals(374, png.getWidth());
        // The height is the last baseline plus a fixed 19 + 130. The same sum appears in
        // receiptWithoutLogoStartsAtItsFirstLabel, where the baseline is 20.
        assertEquals(154 + 19 + 130, png.getHeight());
        assertTrue(inked(png, store) && inked(png, total));
        // Pixel (187, 50) is in the centre column inside the logo rows 15 to 95, so it must be
        // black.
        assertEquals(Color.BLACK, png.getPixel(187, 50));
    }

    @Test
    public void reprintPutsWhiteLabelOnBlackBandUnderTheLogo() throws Exception {
        Receipt receipt = new Persister().read(Receipt.class, RECEIPT);
        // With reprint set, the store label below the reprint anchor 'logo' moves down by 36 (10 +
        // 26), and the bitmap grows by the same 36.
        Bitmap png = print(receipt, true);
        Label store = receipt.getLabels().get(0);
        assertEquals("logo", store.getBellowOf());
        assertEquals(125f + 10 + 26, store.getY(), 0f);
        assertEquals(154 + 19 + 130 + 36, png.getHeight());
        // Row 100 falls in the black band. Column 2 must be black, and some pixel across columns
        // 120 to 253 must have red above 200, which is the white text.
        assertEquals(Color.BLACK, png.getPixel(2, 100));
        boolean white = false;
        for (int x = 120; x < 254; x++) white |= Color.red(png.getPixel(x, 100)) > 200;
        assertTrue(white);
        // The same receipt printed again prints as the first time.
        assertEquals(154 + 19 + 130, print(receipt, false).getHeight());
        // The baseline is back at 125, so the reprint shift is not left on the shared Label
        // objects, and a later reprint again adds exactly 36.
        assertEquals(125f, store.getY(), 0f);
        assertEquals(154 + 19 + 130 + 36, print(receipt, true).getHeight());
    }

    @Test
    public void receiptReachingTheBottomIsPrintedWithinTheArea() throws Exception {
        // A bottom-positioned label with no logo or margins gives the full 900-pixel height, and
        // its text must still be drawn inside that area.
        Receipt receipt = new Persister().read(Receipt.class,
                "<receipt id='r' idBelowOfReprint='logo'><label id='end' value='FIM' position='bottom'/></receipt>");
        Bitmap png = print(receipt, false);
        assertEquals(900, png.getHeight());
        assertTrue(inked(png, receipt.getLabels().get(0)));
    }

    @Test
    public void chainedPrintsReachThePrinterInOrder() throws Exception {
        // Two completions are awaited in order: one for the receipt image, then one for the
        // chained bottom margin.
        wintec.print(context, new Persister().read(Receipt.class, RECEIPT), false).printMarginBottom();
        assertEquals("true", finished.poll(30, TimeUnit.SECONDS));
        assertEquals("true", finished.poll(30, TimeUnit.SECONDS));
        List<String> printed = Printer.printed;
        // The last five entries are the image path followed by four empty lines from the bottom
        // margin.
        assertTrue(printed.get(printed.size() - 5).endsWith(".png"));
        assertEquals(Arrays.asList("", "", "", ""), printed.subList(printed.size() - 4, printed.size()));
    }

    @Test
    public void receiptWithoutLogoStartsAtItsFirstLabel() throws Exception {
        // With no image, the left_top label is placed by its own margins, 20 from the top and 5
        // from the left, giving a height of 20 + 19 + 130.
        Receipt receipt = new Persister().read(Receipt.class,
                "<receipt id='r' idBelowOfReprint='logo'><label id='store' value='LOJA' position='left_top' marginTop='20' marginLeft='5'/></receipt>");
        Bitmap png = print(receipt, false);
        Label store = receipt.getLabels().get(0);
        assertEquals(5f, store.getX(), 0f);
        assertEquals(20 + 19 + 130, png.getHeight());
        assertTrue(inked(png, store));
    }

    @Test
    public void printsLinesALineAndABottomMargin() throws Exception {
        // Each call reports once. The two text lines, one empty entry from printLine and four from
        // the margin make the last seven entries.
        wintec.print("LINHA 1", "LINHA 2");
        assertEquals("true", finished.poll(30, TimeUnit.SECONDS));
        wintec.printLine();
        assertEquals("true", finished.poll(30, TimeUnit.SECONDS));
        wintec.printMarginBottom();
        assertEquals("true", finished.poll(30, TimeUnit.SECONDS));
        List<String> printed = Printer.printed;
        assertEquals(Arrays.asList("LINHA 1", "LINHA 2", "", "", "", "", ""),
                printed.subList(printed.size() - 7, printed.size()));
    }

    @Test
    public void displaysMessage() {
        // A separate helper with only the display enabled; what it shows is read from the end of
        // DspPos.shown.
        new Wintec().enableDisplay().display("TOTAL R$ 12,34");
        assertEquals("TOTAL R$ 12,34", DspPos.shown.get(DspPos.shown.size() - 1));
    }

    @Test
    public void swipeGivesParsedCard() {
        // Inflated from the app layout so the CardReader is a real view that takes key events.
        CardReader reader = (CardReader) LayoutInflater.from(context).inflate(R.layout.card_reader, null);
        List<Card> cards = read(reader);
        // The virtual keyboard map turns each track character into key events, which are typed
        // into the reader as a swipe would type them.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(TRACKS.toCharArray())) {
            reader.dispatchKeyEvent(key);
        }
        // Five seconds of looper time let the posted work deliver the card, well before the
        // 40-second timeout tested below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Card.CardData data = cards.get(0).getData();
        assertEquals("SILVA/JOAO", data.getCardHolderName());
        assertEquals("4111111111111111", data.getPan());
        assertEquals("2512", data.getExpirationDate());
        assertEquals("101", data.getServiceCode());
    }

    @Test
    public void partialSwipesGiveCardWithoutData() {
        // The card data stays null for each partial swipe: only the second track, a second track
        // without '=', and a second track with only four digits after '='.
        assertNull(new Card(true, ";4111111111111111=2512101000?").getData());
        assertNull(new Card(true, "%B4111111111111111^SILVA/JOAO^2512101000?;4111111111111111?").getData());
        assertNull(new Card(true, "%B4111111111111111^SILVA/JOAO^2512101000?;4111111111111111=2512?").getData());
    }

    @Test
    public void noSwipeGivesFailedCardAfterFortySeconds() {
        // With no swipe, nothing is delivered by 39 seconds. One more second reaches 40, and then
        // a card with status false and no data arrives.
        List<Card> cards = read((CardReader) LayoutInflater.from(context).inflate(R.layout.card_reader, null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertTrue(cards.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(cards.get(0).getStatus());
        assertNull(cards.get(0).getData());
    }

    /**
     * Reading only after the completion report keeps the newest Printer.printed entry from
     * belonging to an earlier job.
     */
    private Bitmap print(Receipt receipt, boolean reprint) throws Exception {
        wintec.print(context, receipt, reprint);
        assertEquals("true", finished.poll(30, TimeUnit.SECONDS));
        try (FileInputStream png = new FileInputStream(Printer.printed.get(Printer.printed.size() - 1))) {
            return BitmapFactory.decodeStream(png);
        }
    }

    /**
     * A fresh helper with card reading enabled. The list is returned empty and is filled later, as
     * the main looper runs.
     */
    private List<Card> read(CardReader reader) {
        List<Card> cards = new ArrayList<>();
        new Wintec().enableCardRead().readCard(reader, card -> {
            cards.add(card);
            return Unit.INSTANCE;
        });
        return cards;
    }

    // Whether the label's text box (its width, from its font size above the baseline y) holds dark ink.
    private static boolean inked(Bitmap png, Label label) {
        // Rows go from the top of the text box up to, but not including, the baseline. Columns are
        // clipped to the bitmap width, so a right-aligned label ending at 374 stays in range.
        for (int y = (int) (label.getY() - label.getHeight()); y < label.getY(); y++) {
            for (int x = label.getX().intValue(); x < Math.min(label.getX() + label.getWidth(), png.getWidth()); x++) {
                // Red below 100 counts as ink, which covers black and dark grey text.
                if (Color.red(png.getPixel(x, y)) < 100) return true;
            }
        }
        return false;
    }
}
