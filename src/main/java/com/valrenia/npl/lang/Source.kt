package com.valrenia.npl.lang

import java.net.URL

/**
 * A source file of the language: where it was found and its text.
 */
data class Source(val location: String, val text: String) {
    companion object {
        fun create(url: URL): Source = Source(url.toString(), url.readText())
    }
}
