/*
 * Rectangle geometry that Canvas.draw renders; each field defaults to 10.
 */
package br.org.caldanex.wintecfunctions.utils

class RectangleCanvas(
    var x: Float? = 10f,
    var y: Float? = 10f,
    var height: Float? = 10f,
    var width: Float? = 10f)
