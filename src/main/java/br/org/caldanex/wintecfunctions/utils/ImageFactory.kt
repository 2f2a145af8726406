/*
 * Turns an Image into an ImageCanvas, raising it 15 pixels; any null field throws through !!.
 */
package br.org.caldanex.wintecfunctions.utils

import br.org.caldanex.wintecfunctions.domain.Image

class ImageFactory(val image: Image) {
    fun create() : ImageCanvas =
        ImageCanvas(
            image.bitMap!!,
            image.x!!,
            image.y!! - 15
        )
}
