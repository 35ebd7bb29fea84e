/*
 * Loads each entry from Stdlib and wraps it as a Source, keeping Stdlib's order.
 */
package com.valrenia.npl.lang

import com.valrenia.language.stdlib.Stdlib

object DefaultStandardLibraryLoader : StandardLibraryLoader {
    override fun load() = Stdlib.load().map { Source.create(it) }
}
