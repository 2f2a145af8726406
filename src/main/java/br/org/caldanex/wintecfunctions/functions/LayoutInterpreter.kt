/*
 * Turns a Receipt's layout objects into a receipt bitmap. generateBitMap first expands the object
 * list for a reprint. It then feeds each label, image and rectangle, in list order, to a fresh
 * LayoutInterpreter. Each interpret method places an item against an already-placed anchor, then
 * applies its position keyword and margin, and records the item by id while tracking the lowest
 * bottom edge. Every recorded item is then drawn through its factory, and the bitmap is cut to
 * that lowest edge. The instance generateBitMap is called on keeps its own state untouched.
 */
package br.org.caldanex.wintecfunctions.functions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import br.org.caldanex.wintecfunctions.domain.Font
import br.org.caldanex.wintecfunctions.domain.Image
import br.org.caldanex.wintecfunctions.domain.ItemLayout
import br.org.caldanex.wintecfunctions.domain.Label
import br.org.caldanex.wintecfunctions.domain.Receipt
import br.org.caldanex.wintecfunctions.domain.Rectangle
import br.org.caldanex.wintecfunctions.utils.Constants
import br.org.caldanex.wintecfunctions.utils.ImageFactory
import br.org.caldanex.wintecfunctions.utils.RectangleFactory
import br.org.caldanex.wintecfunctions.utils.TextFactory
import br.org.caldanex.wintecfunctions.utils.changeCoordinates
import br.org.caldanex.wintecfunctions.utils.changeMargin
import br.org.caldanex.wintecfunctions.utils.draw
import br.org.caldanex.wintecfunctions.utils.generateCoordinates

import java.util.Locale

class LayoutInterpreter {
    /**
     * Interpreted items by id; anchor lookups go through it, and because it is a HashMap, drawing
     * visits it in hash order rather than list order.
     */
    val itens: HashMap<String, ItemLayout> = hashMapOf()
    /**
     * Largest y + height seen so far; null until the first item is interpreted.
     */
    var yLast: Float? = null

    fun generateBitMap(
        context: Context,
        receipt: Receipt,
        reprint: Boolean = false,
        logo: Bitmap? = null,
    ): Bitmap? {
        //ZERANDO
        val bmpRecibo =
            Bitmap.createBitmap(
                Constants.RECEIPT_WIDTH,
                Constants.RECEIPT_HEIGHT, Bitmap.Config.RGB_565
            )
        val canvas = Canvas(bmpRecibo)
        // Fills the whole canvas white before drawing, since a new bitmap starts with zeroed
        // pixels.
        canvas.drawPaint(Paint().apply {
            color = Color.WHITE
        })
        val interpreter = LayoutInterpreter()
        // Labels moved under "rect" for a reprint; their anchor is put back once interpreted.
        val movedForReprint = arrayListOf<Label>()
        // Each object maps to a list and the lists are flattened in order, so inserted items land
        // just before the label that follows them; a null objects list throws here.
        val receiptObjects = (receipt.objects!!.map { objectLayout ->
//TODO AINDA ESTÁ FIXO COLOCAR NO JSON
            if (objectLayout is Label) {
                // In a reprint, a label anchored below idBelowOfReprint is moved under a new
                // "rect", and the rectangle and a white REIMPRESSÃO label are inserted ahead of
                // it. The order matters because an item can anchor only to ids interpreted before
                // it. The change to bellowOf is undone after interpretation.
                if (objectLayout.bellowOf == receipt.idBelowOfReprint && reprint) {
                    objectLayout.bellowOf = Constants.RECTANGLE_ID
                    movedForReprint.add(objectLayout)
                    return@map listOf(
                        Rectangle().apply {
                            this.id = Constants.RECTANGLE_ID
                            bellowOf = receipt.idBelowOfReprint
                            marginTop = 10
                            width = 384.0F
                            height = 26.0F
                            position = PositionEnum.CENTER.toString()
                        },
                        Label().apply {
                            value = Constants.REPRINT
                            id = Constants.LABEL_REPRINT_ID
                            bellowOf = receipt.idBelowOfReprint
                            marginTop = 12
                            position = PositionEnum.CENTER.toString()
                            font = Font().apply {
                                color = Constants.COLOR_BACKGROUND
                            }
                        },
                        objectLayout
                    )
                }
                // Labels with other anchors, or any label when not reprinting, pass through
                // unchanged.
                return@map listOf(objectLayout)
            }

            listOf(objectLayout)
        }).flatten()

        // Objects that are not a Label, Image or Rectangle are skipped and never drawn.
        receiptObjects.forEach {
            if (it is Label) {
                it.context = context
                interpreter.interpret(it)
            } else if (it is Image) {
                // A caller-supplied logo wins; otherwise the bitmap is decoded, mutable, from the
                // drawable named by LOGO_IDENTIFIER.
                it.configBitmap(logo ?: BitmapFactory.decodeResource(
                    context.resources,
                    context.resources.getIdentifier(
                        Constants.LOGO_IDENTIFIER,
                        Constants.DRAWABLE_TYPE,
                        context.packageName
                    ),
                    BitmapFactory.Options().apply {
                        inMutable = true


                    }
                ))
                interpreter.interpret(it)
            } else if (it is Rectangle)
                interpreter.interpret(it)

        }
        movedForReprint.forEach { it.bellowOf = receipt.idBelowOfReprint }

        interpreter.itens.forEach {
            if (it.value is Label) {
                canvas.draw(TextFactory(it.value as Label).create(), context)
            } else if (it.value is Image) {
                canvas.draw(ImageFactory(it.value as Image).create())
            } else if (it.value is Rectangle) {
                canvas.draw(RectangleFactory(it.value as Rectangle).create())
            }
        }


        // The height is cut to the lowest bottom edge plus 130 px, so yLast 600 gives 730, and
        // kept within the 900 rows allocated. If nothing was interpreted, yLast is null and this
        // throws.
        bmpRecibo.height = (interpreter.yLast!!.toInt() + Constants.MARGIN_BOTTOM).coerceAtMost(Constants.RECEIPT_HEIGHT)

        return bmpRecibo

    }

    /**
     * Places a rectangle in four steps: anchor, position keyword, margin, then bookkeeping. The
     * anchor id must already be in itens, or the cast of the missing entry throws.
     */
    fun interpret(rectangle: Rectangle) {
        direction(rectangle).let {
            if (it.directionEnum != DirectionEnum.NONE) {
                (itens[it.id] as ItemLayout).let { anchor ->
                    rectangle.generateCoordinates(anchor, it.directionEnum)
                }
            }
            rectangle.position.let { pos ->
                if (!pos.isNullOrBlank())
                    rectangle.changeCoordinates(getPositionEnum(pos), it.directionEnum)
            }
            rectangle.changeMargin()
            yLast.let { last ->
                if (last != null) {
                    // yLast only grows: with yLast 400 and a rectangle at y 380 with height 26,
                    // the bottom 406 becomes the new yLast; a rectangle ending at 390 leaves it at
                    // 400.
                    if (last < (rectangle.y!! + rectangle.height!!))
                        yLast = rectangle.y!! + rectangle.height!!
                } else yLast = rectangle.y!! + rectangle.height!!
            }
            // A later item with the same id replaces this one, so only the newer item is drawn,
            // and later anchors see the newer item.
            itens[rectangle.id!!] = rectangle
        }


    }

    fun interpret(label: Label) {
        direction(label).let {
            if (it.directionEnum != DirectionEnum.NONE) {
                // Unlike rectangles and images, a label whose anchor is not yet recorded keeps its
                // own coordinates instead of throwing.
                itens[it.id]?.let { anchor ->
                    label.generateCoordinates(anchor, it.directionEnum)
                }
            }
            label.position.let { pos ->
                if (!pos.isNullOrBlank())
                    label.changeCoordinates(getPositionEnum(pos), it.directionEnum)
            }
            label.changeMargin()
            yLast.let { last ->
                if (last != null) {
                    if (last < (label.y!! + label.height!!))
                        yLast = label.y!! + label.height!!
                } else yLast = label.y!! + label.height!!
            }
            itens[label.id!!] = label
        }


    }

    fun interpret(image: Image) {
        direction(image).let {
            if (it.directionEnum != DirectionEnum.NONE) {
                (itens[it.id] as ItemLayout).let { anchor ->
                    image.generateCoordinates(
                        anchor,
                        it.directionEnum
                    )
                }
            }
            // A null or blank position skips repositioning, the same test the other two methods
            // make.
            image.position?.let { pos ->
                if (pos.isNotBlank())
                    image.changeCoordinates(
                        getPositionEnum(pos),
                        it.directionEnum
                    )
            }
            image.changeMargin()
            yLast.let { last ->
                if (last != null) {
                    if (last < (image.y!! + image.height!!))
                        yLast = image.y!! + image.height!!
                } else yLast = image.y!! + image.height!!
            }
            itens[image.id!!] = image
        }

    }

    /**
     * Only one relation is used, checked in the order bellowOf, aboveOf, rightOf, leftOf. An item
     * with none gets NONE, whose id callers never look up.
     */
    private fun direction(item: ItemLayout): Direction {
        return when {
            item.bellowOf != null -> {
                Direction(DirectionEnum.BELLOW, item.bellowOf!!)

            }
            item.aboveOf != null -> {
                Direction(DirectionEnum.ABOVE, item.aboveOf!!)
            }
            item.rightOf != null -> {
                Direction(DirectionEnum.RIGHT, item.rightOf!!)
            }
            item.leftOf != null -> {
                Direction(DirectionEnum.LEFT, item.leftOf!!)
            }
            else -> {
                Direction(DirectionEnum.NONE, "")
            }
        }
    }

    private fun getPositionEnum(position: String): PositionEnum {
        // The name is upper-cased with the default locale and must match an enum constant exactly,
        // so an unknown keyword throws IllegalArgumentException.
        return PositionEnum.valueOf(position.uppercase(Locale.getDefault()))
    }

    /**
     * Pairs the kind of relation with the id of the anchor item.
     */
    class Direction(val directionEnum: DirectionEnum, val id: String)

    enum class DirectionEnum {
        RIGHT, LEFT, BELLOW, ABOVE, NONE
    }

    /**
     * Position keywords accepted from the layout; getPositionEnum maps strings onto these names.
     */
    enum class PositionEnum {
        CENTER, TOP, RIGHT, LEFT, BOTTOM, LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM, NONE
    }
}
