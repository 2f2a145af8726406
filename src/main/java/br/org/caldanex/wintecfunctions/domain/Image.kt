/*
 * Image layout item whose path defaults to a fixed logo file; configBitmap scales a bitmap to 220
 * by 80 and copies its size into the inherited width and height.
 */
package br.org.caldanex.wintecfunctions.domain

import android.graphics.Bitmap
import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Root

@Root(strict = false)
class Image : ItemLayout() {
    @field:Attribute(name = "path", required = false)
    var src : String? = null
    get() = field ?: "./root/default/images/logo.bmp"
    var bitMap : Bitmap? = null

    fun configBitmap(value: Bitmap) {
        this.bitMap = Bitmap.createScaledBitmap(value, 220, 80, false)
        super.height = bitMap!!.height.toFloat()
        super.width = bitMap!!.width.toFloat()
    }
}
