/*
 * Drives a Wintec terminal's serial printer, customer display and stripe reader through one
 * chained object, where each enable call opens one device. Print calls only enqueue jobs. A job
 * reads the printer, encoding and callback fields when it runs, so they should be set before it
 * starts. A job passes the device result, or null if there is no printer, to onPrintFinished. Card
 * reading listens to a CardReader and races a 40 second timer.
 */
package br.org.caldanex.wintecfunctions.functions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import br.org.caldanex.wintecfunctions.domain.Card
import br.org.caldanex.wintecfunctions.domain.Receipt
import br.org.caldanex.wintecfunctions.utils.Constants
import cn.wintec.wtandroidjar.ComIO
import cn.wintec.wtandroidjar.DspPos
import cn.wintec.wtandroidjar.Msr
import cn.wintec.wtandroidjar.Printer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class Wintec {

    private var printer: Printer? = null
    private var display: DspPos? = null
    private var stripeReader: Msr? = null
    /**
     * Handed to LayoutInterpreter for receipt printing and stays null unless logoDrawable or a
     * caller sets it.
     */
    var logo: Bitmap? = null
    /**
     * Shared by text printing and the display; change() affects later calls and any queued job
     * that has not run yet.
     */
    private var encoding = Constants.ASCII_ENCODE
    private var onPrintFinished: ((print: Boolean?) -> Unit)? = null
    // One thread at most, so print jobs reach the printer one after another in the order asked.
    private val printQueue = ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())

    fun logoDrawable(context: Context, drawable: Int) {
        logo = BitmapFactory.decodeResource(context.resources, drawable)
    }

    /**
     * Should run before print jobs execute, since until then printer is null and each job reports
     * null to onPrintFinished.
     */
    fun enablePrinter(): Wintec {
        printer = Printer(Constants.PRINTER_PORT, ComIO.Baudrate.BAUD_38400)
        printer!!.PRN_Init()
        return this
    }

    fun enableDisplay(): Wintec {
        display = DspPos(Constants.DISPLAY_PORT, ComIO.Baudrate.BAUD_9600)
        display!!.DSP_Init()
        return this
    }

    /**
     * Unlike the printer and display, the reader gets no init call here; it is only closed in
     * close().
     */
    fun enableCardRead(): Wintec {
        stripeReader = Msr(Constants.CARD_READ_PORT, ComIO.Baudrate.BAUD_38400)
        return this
    }

    fun change(encoding: String): Wintec {
        this.encoding = encoding
        return this
    }

    fun setOnPrintFinished(f: ((print: Boolean?) -> Unit)): Wintec {
        this.onPrintFinished = f
        return this
    }

    /**
     * Printing runs on the print thread, so onPrintFinished is invoked off the caller's thread.
     */
    fun print(bitmap: Bitmap) : Wintec {
        printQueue.execute {
            val result = printer?.PRN_PrintDotBitmap(bitmap, Constants.ALIGN_CENTER)
            onPrintFinished?.invoke(result)
        }
        return this
    }

    /**
     * result keeps only the last line's outcome, so an earlier failed line is not reported; with
     * no lines or no printer the callback gets null.
     */
    fun print(vararg lines: String): Wintec {
        printQueue.execute {
            var result : Boolean? = null
            this.printer?.let {
                for (line in lines) {
                    result = it.PRN_Print(line, encoding)
                }
            }
            onPrintFinished?.invoke(result)
        }
        return this
    }

    fun printLine(): Wintec {
        return this.print("")
    }

    /**
     * The four empty lines go through the same queue, so the feed follows every earlier print job.
     */
    fun printMarginBottom() : Wintec {
        return this.print("", "", "", "")
    }

    fun print(
        context: Context,
        receipt: Receipt,
        reprint: Boolean = false
    ): Wintec {
        printQueue.execute {
            // The receipt bitmap is built on the print thread, so layout work does not block the
            // caller.
            val result = printer?.PRN_PrintDotBitmap(LayoutInterpreter().generateBitMap(context,receipt,reprint,logo), 2)
            onPrintFinished?.invoke(result)
        }
        return this
    }

    /**
     * Runs on the caller's thread, unlike printing, and does nothing when enableDisplay was not
     * called.
     */
    fun display(message: String): Wintec {
        this.display?.let {
            it.DSP_Dispay(message, encoding)
        }
        return this
    }

    fun readCard(cardReader: CardReader, function: (Card) -> Unit) : Wintec {
        val start = System.currentTimeMillis() / 1000
        // Shared by the listener and the timeout so that only the first of them invokes function.
        var cardRead = false

        cardReader.addTextChangedListener(CardReader.CardWatcher(cardReader) { track2 ->
            val diff = start - (System.currentTimeMillis() / 1000)
            if (diff < 40 && !cardRead) {
                cardRead = true
                function.invoke(Card(true, track2))
            }
        })

        // Handler() uses the calling thread's Looper, so call readCard from a thread that has one,
        // such as the main thread.
        // Reports a failed read when no card arrives within 40 seconds
        Handler().postDelayed({
            if (!cardRead) {
                cardRead = true
                function.invoke(Card(false, "")) }
            }, 40000)

        return this
    }

    /**
     * Closes only the devices that were enabled; it neither waits for nor stops print jobs still
     * queued.
     */
    fun close() {
        printer?.PRN_Close()
        display?.DSP_Close()
        stripeReader?.MSR_Close()
    }
}
