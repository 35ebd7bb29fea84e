/*
 * Wraps a RuntimeDelegate as a PrototypeLoader. loadProto delegates directly to runLoadProto, and
 * the same method, as a bound reference, is the identity that equals and hashCode compare.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoRef
import com.valrenia.npl.lang.PrototypeLoader
import com.valrenia.npl.lang.runtime.RuntimeDelegate
import kotlin.jvm.internal.FunctionAdapter

internal class IndexOfOrNoneLoader(private val runtime: RuntimeDelegate) : PrototypeLoader, FunctionAdapter {
    override fun loadProto(ref: ProtoRef): Proto<*> = runtime.runLoadProto(ref)

    override fun getFunctionDelegate(): (ProtoRef) -> Proto<*> = runtime::runLoadProto

    // Equal to any loader adapting the same bound runLoadProto reference
    override fun equals(other: Any?): Boolean =
        other is PrototypeLoader && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()

    /**
     * Hashing the delegate rather than the instance keeps hashCode consistent with equals.
     */
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
