/*
 * Failed compile outcome, carrying errors besides warnings and state analyzer output.
 */
package com.valrenia.dpl.lang

class CompileFailure(
    val errors: List<CompileErrorException>,
    warnings: List<CompileWarningException> = emptyList(),
    stateAnalyzerOutput: Map<String, StateAnalyzerOutput> = emptyMap(),
) : CompileResult(warnings, stateAnalyzerOutput) {
    /**
     * Raises only the first error; later ones stay in errors.
     */
    override fun throwOnError(): Nothing = throw errors.first()
}
