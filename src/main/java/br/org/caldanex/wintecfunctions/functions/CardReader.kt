/*
 * A TextView whose text is always an Editable and is restored after recreation, and which ignores
 * calls that set its size or background. Its CardWatcher turns a burst of text changes into one
 * callback: the first change starts a five-second timer, and when it fires the watcher detaches
 * and passes on the text the view then holds.
 */
package br.org.caldanex.wintecfunctions.functions

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.widget.TextView

class CardReader(context: Context, attributeSet: AttributeSet) : TextView(context, attributeSet) {
    class CardWatcher(val cardReader: CardReader, val function: ((String) -> Unit)) : TextWatcher {

        var reading: Boolean = false
        var tracks: String = ""
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            Log.e("CHAR", "Read ${s?.length ?: 0} chars")
            // The whole current text is kept, not the changed span, so the value delivered is
            // whatever the view holds when the timer fires.
            tracks = s.toString()
            cardReading()
        }

        // Collects the swiped tracks for 5 seconds, then detaches and delivers them once
        private fun cardReading() {
            // The flag stops later changes in the window from starting more timers; clearing it
            // lets a reattached watcher start a new one.
            if (!reading) {
                reading = true
                Handler().postDelayed({
                    cardReader.removeTextChangedListener(this)
                    reading = false
                    function(tracks)
                }, 5000)
            }
        }

        override fun afterTextChanged(s: Editable?) {

        }
    }


    override fun getText(): Editable {
        return super.getText() as Editable
    }

    override fun getFreezesText(): Boolean {
        return true
    }

    override fun getDefaultEditable(): Boolean {
        return true
    }

    override fun setText(text: CharSequence, type: BufferType) {
        // The requested type is dropped so that getText's cast to Editable always holds.
        super.setText(text, BufferType.EDITABLE)
    }

    override fun setBackground(background: Drawable?) {

    }

    override fun setHeight(pixels: Int) {

    }

    override fun setWidth(pixels: Int) {

    }
}
