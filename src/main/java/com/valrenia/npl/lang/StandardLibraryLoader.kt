/*
 * Contract for supplying the standard library as a list of Source objects.
 */
package com.valrenia.npl.lang

interface StandardLibraryLoader {
    fun load(): List<Source>
}
