/*
 * Exposes the substitutor property of a Runtime as a mutable property reference object. Get and
 * set read and write the GenericSubstitutor on the receiver.
 */
package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.GenericSubstitutor
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class RuntimeSubstitutorProperty(receiver: Runtime) : MutablePropertyReference0Impl(
    receiver,
    Runtime::class.java,
    "substitutor",
    "getSubstitutor()Lcom/valrenia/npl/lang/GenericSubstitutor;",
    0,
) {
    override fun get(): Any? {
        return (this.receiver as Runtime).substitutor
    }

    /**
     * A value that is not a GenericSubstitutor fails the cast.
     */
    override fun set(value: Any?) {
        (this.receiver as Runtime).substitutor = value as GenericSubstitutor
    }
}
