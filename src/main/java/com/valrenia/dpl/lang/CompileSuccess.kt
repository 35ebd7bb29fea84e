/*
 * Successful compile outcome holding the script proto, its exports, and a multimap of protos keyed
 * by URL.
 */
package com.valrenia.dpl.lang

import com.google.common.collect.Multimap
import java.net.URL

class CompileSuccess(
    val proto: ScriptProto,
    val exports: RootPackage,
    warnings: List<CompileWarningException>,
    stateAnalyzerOutput: Map<String, StateAnalyzerOutput>,
    val protoMap: Multimap<URL, Proto<Type>>,
) : CompileResult(warnings, stateAnalyzerOutput) {
    /**
     * Read once from proto at construction.
     */
    val prototypes: List<Proto<Type>> = proto.prototypes

    override fun throwOnError() = this
}
