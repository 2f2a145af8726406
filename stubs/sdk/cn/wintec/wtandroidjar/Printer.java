package cn.wintec.wtandroidjar;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Wintec device SDK's serial receipt printer. There is no printer here: each text
 * line is decoded with the encoding it was sent in and written to standard output, and each bitmap
 * is written as a PNG file to the folder named by the system property {@code wintec.printer.dir}
 * (default {@code target/printer}). Everything printed is also kept, in order, in {@link #printed}:
 * the text of a line, or the path of the PNG file of a bitmap.
 */
public class Printer {

    public static final List<String> printed = new ArrayList<>();

    private final String port;
    private boolean open;

    public Printer(String port, ComIO.Baudrate baudrate) {
        this.port = port;
    }

    public boolean PRN_Init() {
        open = true;
        return true;
    }

    public boolean PRN_Print(String line, String encoding) {
        if (!open) return false;
        String text = new String(line.getBytes(Charset.forName(encoding)), Charset.forName(encoding));
        System.out.println("[printer " + port + "] " + text);
        record(text);
        return true;
    }

    public boolean PRN_PrintDotBitmap(Bitmap bitmap, int align) {
        if (!open || bitmap == null) return false;
        File dir = new File(System.getProperty("wintec.printer.dir", "target/printer"));
        File file;
        synchronized (printed) {
            dir.mkdirs();
            file = new File(dir, "print-" + (printed.size() + 1) + ".png");
        }
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) return false;
        } catch (IOException e) {
            return false;
        }
        System.out.println("[printer " + port + "] bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight()
                + " align " + align + " -> " + file.getPath());
        record(file.getPath());
        return true;
    }

    public void PRN_Close() {
        open = false;
    }

    private static void record(String item) {
        synchronized (printed) {
            printed.add(item);
        }
    }
}
