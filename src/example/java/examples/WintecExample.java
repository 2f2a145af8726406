package examples;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;

import br.com.midenor.easypayment.data.domain.response.Response;
import br.org.caldanex.wintecfunctions.domain.Card;
import br.org.caldanex.wintecfunctions.domain.Receipt;
import br.org.caldanex.wintecfunctions.functions.CardReader;
import br.org.caldanex.wintecfunctions.functions.Wintec;
import com.example.usbtest.R;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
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
 * What an app on a Wintec POS does with wintecfunctions: prints the receipts of a gateway
 * {@code <receipts>} reply read from -Dreceipt (a reprint with -Dreprint=true), prints the text
 * lines of -Dlines (separated by '|'), a line, a bottom margin and the logo bitmap, shows
 * -Dmessage on the customer display, and reads the card whose tracks are swiped as -Dtrack
 * (typed into a CardReader as a keyboard-wedge reader does; empty: no swipe, so the 40 s timeout).
 * The printer and display stand-ins print what they receive; bitmaps go to PNG files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WintecExample {

    private final BlockingQueue<String> finished = new LinkedBlockingQueue<>();

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Wintec wintec = new Wintec().enablePrinter().enableDisplay().enableCardRead().setOnPrintFinished(ok -> {
            finished.add(String.valueOf(ok));
            return Unit.INSTANCE;
        });

        File xml = new File(System.getProperty("receipt", "src/example/resources/receipt.xml"));
        for (Receipt receipt : new Persister().read(Response.ReceiptContent.class, xml).receipts) {
            wintec.print(context, receipt, Boolean.getBoolean("reprint"));
            waitFor("receipt " + receipt.getId());
        }
        wintec.print(System.getProperty("lines", "OBRIGADO PELA PREFERENCIA|VOLTE SEMPRE").split("\\|"));
        waitFor("lines");
        wintec.printLine();
        waitFor("printLine");
        wintec.printMarginBottom();
        waitFor("printMarginBottom");
        wintec.logoDrawable(context, R.drawable.logo);
        wintec.print(wintec.getLogo());
        waitFor("logo bitmap");

        wintec.display(System.getProperty("message", "PASSE O CARTAO"));

        CardReader reader = (CardReader) LayoutInflater.from(context).inflate(R.layout.card_reader, null);
        List<Card> cards = new ArrayList<>();
        wintec.readCard(reader, card -> {
            cards.add(card);
            return Unit.INSTANCE;
        });
        String track = System.getProperty("track", "");
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(track.toCharArray())) {
            reader.dispatchKeyEvent(key);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(track.isEmpty() ? 40 : 5));
        Card card = cards.get(0);
        System.out.println("card read: status " + card.getStatus() + ", tracks \"" + card.getTrackData() + "\"");
        if (card.getData() != null) {
            System.out.println("card holder " + card.getData().getCardHolderName() + ", PAN " + card.getData().getPan()
                    + ", expiry " + card.getData().getExpirationDate() + ", service code " + card.getData().getServiceCode());
        }
        wintec.close();
    }

    private void waitFor(String job) throws InterruptedException {
        System.out.println(job + ": onPrintFinished(" + finished.poll(60, TimeUnit.SECONDS) + ")");
    }
}
