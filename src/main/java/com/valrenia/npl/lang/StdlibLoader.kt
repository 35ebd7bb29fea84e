/*
 * Abstraction for supplying the standard library sources as a Source list.
 */
package com.valrenia.npl.lang

interface StdlibLoader {
    fun load(): List<Source>
}
