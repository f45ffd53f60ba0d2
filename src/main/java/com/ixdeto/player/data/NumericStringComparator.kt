/*
 * Orders strings by integer value and treats unparsable text as 0, so "abc" equals "0".
 */
package com.ixdeto.player.data

internal class NumericStringComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val left = a.toIntOrNull() ?: 0
        val right = b.toIntOrNull() ?: 0
        return compareValues(left, right)
    }
}
