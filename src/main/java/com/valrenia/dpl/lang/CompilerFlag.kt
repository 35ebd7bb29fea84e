/*
 * Switches tested through CompilerFlags.test, named for public fields and methods.
 */
package com.valrenia.dpl.lang

enum class CompilerFlag {
    PUBLIC_FIELDS,
    PUBLIC_METHODS,
}
