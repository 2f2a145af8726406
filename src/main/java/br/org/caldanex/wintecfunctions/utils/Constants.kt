/*
 * Shared constants: receipt size in pixels, layout element identifiers, the font asset, the
 * default text encoding, alignment and the serial device paths that Wintec opens.
 */
package br.org.caldanex.wintecfunctions.utils

object Constants {
    const val RECEIPT_WIDTH = 374
    const val RECEIPT_HEIGHT = 900
    const val LOGO_IDENTIFIER = "logo"
    const val COLOR_BACKGROUND = "FFFFFF"
    const val RECTANGLE_ID = "rect"
    const val LABEL_REPRINT_ID = "lblReprint"
    const val REPRINT = "REIMPRESSÃO"
    const val MARGIN_BOTTOM = 130
    const val FONT_DEFAULT = "CALIBRI.TTF"
    const val ASCII_ENCODE = "ASCII"
    const val PRINTER_PORT = "/dev/ttySAC1"
    const val DISPLAY_PORT = "/dev/ttySAC3"
    const val CARD_READ_PORT = "/dev/ttySAC3"
    const val ALIGN_CENTER = 1
    const val DRAWABLE_TYPE = "drawable"
}
