package br.com.midenor.easypayment.util;

import java.text.Normalizer;

/**
 * Text helpers for the pinpad: its display has two lines of 16 columns, and the frames carry
 * fixed-width, zero- or space-padded fields.
 */
public class CString {

    private static final int BC_LINE = 16;

    /**
     * Centres the text on one 16-column line; longer text is returned unchanged.
     */
    public static String centerBcMessage(String message) {
        if (message == null) message = "";
        if (message.length() >= BC_LINE) return message;
        return paddingRight(paddingLeft(message, (BC_LINE + message.length()) / 2, " "), BC_LINE);
    }

    /**
     * Both lines of the display, each centred.
     */
    public static String centerBcMessage(String firstLine, String secondLine) {
        return centerBcMessage(firstLine) + centerBcMessage(secondLine);
    }

    public static String paddingLeftZero(String s, int n) {
        return paddingLeft(s, n, "0");
    }

    public static String paddingRightZero(String s, int n) {
        return paddingRight(s, n, "0");
    }

    public static String paddingRight(String s, int n) {
        return paddingRight(s, n, " ");
    }

    /**
     * Appends the padding text until the result is n long; text already n or longer is unchanged.
     */
    public static String paddingRight(String s, int n, String padding) {
        StringBuilder sb = new StringBuilder(s == null ? "" : s);
        while (sb.length() < n) sb.append(padding);
        return sb.toString();
    }

    private static String paddingLeft(String s, int n, String padding) {
        StringBuilder sb = new StringBuilder(s == null ? "" : s);
        while (sb.length() < n) sb.insert(0, padding);
        return sb.toString();
    }

    /**
     * Strips accents, e.g. "CARTÃO" becomes "CARTAO", so the text is plain ASCII on the pinpad.
     */
    public static String replaceAcentuation(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
