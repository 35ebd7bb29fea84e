/*
 * A standard library loader that returns an empty list of sources on every call.
 */
package com.valrenia.npl.lang

object EmptyStandardLibraryLoader : StandardLibraryLoader {
    override fun load(): List<Source> = emptyList()
}
