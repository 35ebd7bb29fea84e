/*
 * Adapts the runtime's runLoadProto to the PrototypeLoader interface. loadProto forwards each
 * reference unchanged, and getFunctionDelegate exposes the same call as a bound function
 * reference, which is what equality and hashing use.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoRef
import com.valrenia.npl.lang.PrototypeLoader
import com.valrenia.npl.lang.runtime.RuntimeDelegate
import kotlin.jvm.internal.FunctionAdapter

internal class FindFirstOrNoneLoader(private val runtime: RuntimeDelegate) : PrototypeLoader, FunctionAdapter {
    override fun loadProto(ref: ProtoRef): Proto<*> = runtime.runLoadProto(ref)

    override fun getFunctionDelegate(): (ProtoRef) -> Proto<*> = runtime::runLoadProto

    // Equal to any loader adapting the same bound runLoadProto reference
    override fun equals(other: Any?): Boolean =
        other is PrototypeLoader && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()

    /**
     * Hashes the bound reference so that loaders that are equal also share a hash code in sets and
     * maps.
     */
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
