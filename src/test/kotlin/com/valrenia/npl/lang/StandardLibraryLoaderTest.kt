/*
 * Checks the standard library loaders: the default loaders read the bundled library files as
 * sources with locations and full text, and the empty loaders return nothing.
 */
package com.valrenia.npl.lang

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class StandardLibraryLoaderTest {
    @Test
    fun `the default loaders give a source for each standard library file, in a stable order`() {
        val sources = DefaultStandardLibraryLoader.load()

        // Order matters: identity comes before greeting. Only the file names are compared, so the
        // test does not depend on where the files sit on disk.
        assertEquals(listOf("identity.npl", "greeting.npl"), sources.map { it.location.substringAfterLast('/') })
        assertTrue(sources[1].location.endsWith("npl-stdlib/lang/text/greeting.npl"))
        assertEquals("package lang.text;\n\nconst greeting = \"hello\";\n", sources[1].text)
        // The second default loader must give an equal list of sources, text and locations
        // included.
        assertEquals(sources, DefaultStdlibLoader.load())
    }

    @Test
    fun `the empty loaders give no source`() {
        // Both empty loaders return an empty list rather than failing.
        assertEquals(emptyList<Source>(), EmptyStandardLibraryLoader.load())
        assertEquals(emptyList<Source>(), EmptyStdlibLoader.load())
    }
}
