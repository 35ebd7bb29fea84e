/*
 * Presents the runtime as a PrototypeLoader. Each loadProto call goes straight to runLoadProto,
 * and getFunctionDelegate returns that bound method, so equals and hashCode follow the wrapped
 * runtime.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.ProtoRef
import com.valrenia.npl.lang.PrototypeLoader
import com.valrenia.npl.lang.runtime.RuntimeDelegate
import kotlin.jvm.internal.FunctionAdapter

internal class WithIndexLoader(private val runtime: RuntimeDelegate) : PrototypeLoader, FunctionAdapter {
    override fun loadProto(ref: ProtoRef): Proto<*> = runtime.runLoadProto(ref)

    override fun getFunctionDelegate(): (ProtoRef) -> Proto<*> = runtime::runLoadProto

    // Equal to any loader adapting the same bound runLoadProto reference
    override fun equals(other: Any?): Boolean =
        other is PrototypeLoader && other is FunctionAdapter && getFunctionDelegate() == other.getFunctionDelegate()

    /**
     * Uses the delegate's hash so that equal loaders hash alike.
     */
    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
