/*
 * Holds a bitmap and its top-left position for Canvas.draw to render.
 */
package br.org.caldanex.wintecfunctions.utils

import android.graphics.Bitmap

class ImageCanvas(
    val bitmap: Bitmap,
    val x: Float,
    val y: Float
)
