/*
 * Bridges RuntimeDelegate.runLoadProto to the PrototypeLoader interface. loadProto only forwards
 * the reference, and equality and hashing are defined by the bound runLoadProto reference, not by
 * the wrapper instance.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoRef
import com.valrenia.npl.lang.PrototypeLoader
import com.valrenia.npl.lang.runtime.RuntimeDelegate
import kotlin.jvm.internal.FunctionAdapter

internal class ZipOrFailLoader(private val runtime: RuntimeDelegate) : PrototypeLoader, FunctionAdapter {
    override fun loadProto(ref: ProtoRef): Proto<*> = runtime.runLoadProto(ref)

    override fun getFunctionDelegate(): (ProtoRef) -> Proto<*> = runtime::runLoadProto

    // Equal to any loader adapting the same bound runLoadProto reference
    override fun equals(other: Any?): Boolean =
        other is PrototypeLoader && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
