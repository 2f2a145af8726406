/*
 * Joins two nullable ItemLayout lists into a new list, treating a null list as empty.
 */
package br.org.caldanex.wintecfunctions.utils

import br.org.caldanex.wintecfunctions.domain.ItemLayout

fun List<ItemLayout>?.plus(list: List<ItemLayout>?) : List<ItemLayout> {
    val result = mutableListOf<ItemLayout>()
    this?.let { result.addAll(this) }
    list?.let { result.addAll(list) }
    return result
}
