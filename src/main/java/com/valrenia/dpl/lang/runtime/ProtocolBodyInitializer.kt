/*
 * Runs a protocol's guards, then constructor, then initializer inside one block frame; when
 * skipCtor is true nothing runs, so the guards are skipped as well.
 */
package com.valrenia.dpl.lang.runtime

import com.valrenia.dpl.lang.ProtocolProto

internal class ProtocolBodyInitializer(
    private val runtime: Runtime,
    private val skipCtor: Boolean,
    private val proto: ProtocolProto,
) : (ImmutableFrame) -> Unit {
    override fun invoke(uninitialized: ImmutableFrame) {
        if (!skipCtor) runtime.withBlockFrame {
            runtime.runOp(proto.guards)
            runtime.runOp(proto.constructor)
            runtime.runOp(proto.initializer)
        }
    }
}
