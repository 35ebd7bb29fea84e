/*
 * Loads the standard library by wrapping each Stdlib.load resource as a Source.
 */
package com.valrenia.npl.lang

import com.valrenia.language.stdlib.Stdlib

object DefaultStdlibLoader : StdlibLoader {
    override fun load(): List<Source> {
        return Stdlib.load().map { url -> Source.create(url) }
    }
}
