/*
 * Holds text and a font, with a position that defaults to 10, 10.
 */
package br.org.caldanex.wintecfunctions.utils

import br.org.caldanex.wintecfunctions.domain.Font

class TextCanvas(
    val text: String,
    var x: Float? = 10f,
    var y: Float? = 10f,
    val font: Font
)
