package br.com.midenor.easypayment.data.gateway

import org.simpleframework.xml.transform.Transform

class EnumTransformUtil(private val type: Class<*>) : Transform<Enum<*>> {

    override fun read(value: String): Enum<*>? {
        for (enum in type.enumConstants) {
            // Matches on each constant's toString() ignoring case, as write lower-cases it, and
            // returns null rather than throwing when none match.
            if (enum.toString().equals(value, ignoreCase = true)) return enum as Enum<*>
        }
        return null
    }

    override fun write(value: Enum<*>): String {
        return value.toString().lowercase()
    }

}
