/*
 * Compiles a list of sources into a CompileResult, defaulting to empty flags and exports.
 */
package com.valrenia.dpl.lang

import com.valrenia.util.Source

interface ICompiler {
    fun compile(
        sources: List<Source>,
        flags: CompilerFlags = CompilerFlags(),
        outerExports: EntryContainer = EntryContainer(),
    ): CompileResult
}
