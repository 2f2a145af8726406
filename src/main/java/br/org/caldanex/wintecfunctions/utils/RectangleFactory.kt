/*
 * Copies a Rectangle into a RectangleCanvas with no offset, since the 18-pixel shift is applied
 * when drawing; any null field throws through !!.
 */
package br.org.caldanex.wintecfunctions.utils

import br.org.caldanex.wintecfunctions.domain.Rectangle

class RectangleFactory(val rectangle: Rectangle) {
    fun create() : RectangleCanvas =
        RectangleCanvas(
            rectangle.x!!,
            rectangle.y!!,
            rectangle.height!!,
            rectangle.width!!
        )
}
