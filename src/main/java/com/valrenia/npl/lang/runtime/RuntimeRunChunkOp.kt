package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.Op
import com.valrenia.npl.lang.Value

/**
 * Executes a Runtime operation by delegating to the Runtime instance.
 * Used when running a chunk of operations.
 */
internal class RuntimeRunChunkOp(private val runtime: Runtime) : (Op) -> Value {
    override fun invoke(op: Op): Value {
        return runtime.runOp(op)
    }
}
