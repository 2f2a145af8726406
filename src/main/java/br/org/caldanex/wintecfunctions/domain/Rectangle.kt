/*
 * Layout item for a rectangle, with fill fixed to true.
 */
package br.org.caldanex.wintecfunctions.domain

class Rectangle: ItemLayout() {
    val fill = true
}
