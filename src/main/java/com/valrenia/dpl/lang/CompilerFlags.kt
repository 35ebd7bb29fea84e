/*
 * Compiler options: a set of enabled flags plus an optional base directory, tag and source
 * reference.
 */
package com.valrenia.dpl.lang

import java.net.URL

class CompilerFlags(
    val flags: Set<CompilerFlag> = setOf(),
    val baseDir: URL? = null,
    val tag: String? = null,
    val sourceRef: GitSourceReference? = null,
) {
    fun test(flag: CompilerFlag) = flags.contains(flag)
}
