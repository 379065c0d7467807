/*
 * Orders triples by their first Int, largest first, because the arguments are compared in reverse.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

internal class MentionCountComparator<T> : Comparator<Triple<Int, T, String>> {
    override fun compare(o: Triple<Int, T, String>, o1: Triple<Int, T, String>): Int =
        compareValues(o1.first, o.first)
}
