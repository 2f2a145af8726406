/*
 * Draws receipt text, image and rectangle elements onto an Android Canvas, and derives an image
 * identifier from a file path.
 */
package br.org.caldanex.wintecfunctions.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface

internal fun Canvas.draw(textCanvas: TextCanvas, context: Context) {
    val paint = Paint()

    // The font asset is loaded on every call; a null size, x or y throws through !!.
    paint.typeface = Typeface.createFromAsset(context.assets, Constants.FONT_DEFAULT)
    paint.textSize = textCanvas.font.size!!.toFloat()
    paint.isFakeBoldText =  (textCanvas.font.style == "bold")
    paint.color = Color.parseColor(textCanvas.font.color)

    drawText(textCanvas.text, textCanvas.x!!, textCanvas.y!!, paint)
}

internal fun Canvas.draw(imageCanvas: ImageCanvas) {
    val paint = Paint()
    paint.color = Color.BLACK
    drawBitmap(imageCanvas.bitmap, imageCanvas.x, imageCanvas.y, paint)
}

internal fun Canvas.draw(rectangleCanvas: RectangleCanvas) {
    val rect = Rect()
    val paint = Paint()
    paint.color = Color.BLACK
    // drawRect takes left, top, right and bottom, so width acts as the right edge coordinate; both
    // vertical edges move up 18 pixels.
    drawRect(rectangleCanvas.x!!, rectangleCanvas.y!! - 18f, rectangleCanvas.width!!, rectangleCanvas.y!! + rectangleCanvas.height!! - 18f, paint)
}

/**
 * Takes the last path segment up to its first dot, so "a/b/logo.png" gives "logo"; any exception
 * falls back to LOGO_IDENTIFIER.
 */
internal fun String.getImage() : String {
    return try {
        this.split("/").let { it.get(it.size - 1).split(".").get(0) }
    } catch (e: Exception) {
        Constants.LOGO_IDENTIFIER
    }
}
