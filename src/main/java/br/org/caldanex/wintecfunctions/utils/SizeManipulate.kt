/*
 * Extension functions that set layout positions by changing x and y in place: one puts an item at
 * a named spot of a fixed area, one puts it beside an anchor item, and one offsets it by its
 * margins. The Label helper measures rendered text, so a width can come from the string and font.
 * Most fields are nullable and unwrapped with !!, so a missing value throws NullPointerException.
 */
package br.org.caldanex.wintecfunctions.utils

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface

import br.org.caldanex.wintecfunctions.domain.ItemLayout
import br.org.caldanex.wintecfunctions.domain.Label
import br.org.caldanex.wintecfunctions.functions.LayoutInterpreter.DirectionEnum
import br.org.caldanex.wintecfunctions.functions.LayoutInterpreter.PositionEnum

/**
 * Top margin moves the item down and bottom moves it up, while left moves it right and right moves
 * it left. For example, y 10 with top 5 and bottom 2 gives 13. All four margins, x and y must be
 * set.
 */
fun ItemLayout.changeMargin() {
    y = y!! + marginTop!!
    y = y!! - marginBottom!!
    x = x!! - marginRight!!
    x = x!! + marginLeft!!
}

/**
 * Starts at the anchor's position and shifts one axis. Below offsets by the anchor's height, above
 * by this item's own height, and NONE keeps the anchor's position.
 */
fun ItemLayout.generateCoordinates(anchor: ItemLayout, directionEnum: DirectionEnum) {
    // Both axes are copied first, so the axis that is not shifted keeps the anchor's value.
    x = anchor.x
    y = anchor.y
    if (directionEnum == DirectionEnum.BELLOW) {
        y = anchor.y!! + anchor.height!!
    } else if (directionEnum == DirectionEnum.ABOVE) {
        y = anchor.y!! - height!!
    } else if (directionEnum == DirectionEnum.RIGHT) {
        x = anchor.x!! + anchor.width!!
    } else if (directionEnum == DirectionEnum.LEFT) {
        x = anchor.x!! - width!!
    }
}

// Places the item inside a 374 x 900 layout area according to the given position.
fun ItemLayout.changeCoordinates(positionEnum: PositionEnum, directionEnum: DirectionEnum) {
    // For a centred item of width 100, x = 187 - 50 = 137.
    val y: Float
    val x: Float = when (positionEnum) {
        PositionEnum.CENTER -> {
            y = 450f - height!! / 2
            187f - width!! / 2
        }
        PositionEnum.TOP -> {
            y = 0f
            187f - width!! / 2
        }
        PositionEnum.RIGHT -> {
            y = 450f - height!! / 2
            // With width 50, x = 374 - 50 = 324.
            Constants.RECEIPT_WIDTH - width!!
        }
        PositionEnum.LEFT -> {
            y = 450f - height!! / 2
            0f;
        }
        PositionEnum.BOTTOM -> {
            y = Constants.RECEIPT_HEIGHT - height!!
            187f - width!! / 2
        }
        PositionEnum.LEFT_TOP -> {
            y = 0f
            0f;
        }
        PositionEnum.LEFT_BOTTOM -> {
            y = Constants.RECEIPT_HEIGHT - height!!
            0f;
        }
        PositionEnum.RIGHT_TOP -> {
            y = 0f
            Constants.RECEIPT_WIDTH - width!!
        }
        PositionEnum.RIGHT_BOTTOM -> {
            y = Constants.RECEIPT_HEIGHT - height!!
            Constants.RECEIPT_WIDTH - width!!
        }
        else -> {
            y = 0f
            0f
        }
    }
    // Only the axis that the direction leaves free is overwritten: vertical directions keep y and
    // take x, and horizontal ones keep x and take y.
    if (directionEnum == DirectionEnum.NONE) {
        this.x = x
        this.y = y
    } else if (directionEnum == DirectionEnum.BELLOW || directionEnum == DirectionEnum.ABOVE) {
        this.x = x
    } else if (directionEnum == DirectionEnum.RIGHT || directionEnum == DirectionEnum.LEFT) {
        this.y = y
    }
}

/**
 * A new Paint and asset typeface are built on each call, bold is simulated with fake bold text,
 * and the size comes from the font.
 */
fun Label.getWidth(context: Context): Float {
    val paint = Paint()
    if (font!!.style == "bold") {
        paint.isFakeBoldText = true
    }
    paint.typeface = Typeface.createFromAsset(context.assets, Constants.FONT_DEFAULT)
    paint.textSize = font!!.size!!.toFloat()
    return paint.measureText(value)
}
