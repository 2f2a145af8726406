/*
 * Copies a Label's value, position and font into a TextCanvas, and throws if value or font is
 * null.
 */
package br.org.caldanex.wintecfunctions.utils

import br.org.caldanex.wintecfunctions.domain.Label

class TextFactory(val label: Label) {

    fun create(): TextCanvas {
        return TextCanvas(
            text = label.value!!,
            x = label.x,
            y = label.y,
            font = label.font!!
        )
    }

}
