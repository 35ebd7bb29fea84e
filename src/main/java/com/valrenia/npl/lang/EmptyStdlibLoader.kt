/*
 * Standard library loader that always returns an empty source list.
 */
package com.valrenia.npl.lang

object EmptyStdlibLoader : StdlibLoader {
    override fun load(): List<Source> {
        return emptyList()
    }
}
