/*
 * Exposes the frame property of a Runtime as a mutable property reference object, whose get and
 * set read and write it on the receiver.
 */
package com.valrenia.npl.lang.runtime

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class RuntimeFrameProperty(receiver: Runtime) : MutablePropertyReference0Impl(
    receiver,
    Runtime::class.java,
    "frame",
    "getFrame()Lcom/valrenia/npl/lang/runtime/Frame;",
    0,
) {
    override fun get(): Any? {
        return (this.receiver as Runtime).frame
    }

    /**
     * A non-Frame value fails the cast.
     */
    override fun set(value: Any?) {
        (this.receiver as Runtime).frame = value as Frame
    }
}
