/*
 * Sealed base for compile outcomes; throwOnError returns the success or throws.
 */
package com.valrenia.dpl.lang

sealed class CompileResult(
    val warnings: List<CompileWarningException>,
    val stateAnalyzerOutput: Map<String, StateAnalyzerOutput>,
) {
    abstract fun throwOnError(): CompileSuccess
}
