/*
 * Exposes the agents property of a Runtime as a mutable property reference object, whose get and
 * set read and write it on the receiver.
 */
package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.Value
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class RuntimeAgentsProperty(receiver: Runtime) : MutablePropertyReference0Impl(
    receiver,
    Runtime::class.java,
    "agents",
    "getAgents()Ljava/util/List;",
    0,
) {
    override fun get(): Any? {
        return (this.receiver as Runtime).agents
    }

    /**
     * A value that is not a List fails the cast with ClassCastException.
     */
    override fun set(value: Any?) {
        (this.receiver as Runtime).agents = value as List<Value>
    }
}
