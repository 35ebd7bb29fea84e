/*
 * Lets the runtime's runLoadProto serve wherever a PrototypeLoader is expected. Loading is a
 * direct call, and the bound reference from getFunctionDelegate decides equality, so two loaders
 * over one runtime match.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoRef
import com.valrenia.npl.lang.PrototypeLoader
import com.valrenia.npl.lang.runtime.RuntimeDelegate
import kotlin.jvm.internal.FunctionAdapter

internal class LastOrNoneLoader(private val runtime: RuntimeDelegate) : PrototypeLoader, FunctionAdapter {
    override fun loadProto(ref: ProtoRef): Proto<*> = runtime.runLoadProto(ref)

    override fun getFunctionDelegate(): (ProtoRef) -> Proto<*> = runtime::runLoadProto

    // Equal to any loader adapting the same bound runLoadProto reference
    override fun equals(other: Any?): Boolean =
        other is PrototypeLoader && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()

    /**
     * Delegate-based hash, agreeing with equals for any two loaders over the same runtime.
     */
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
