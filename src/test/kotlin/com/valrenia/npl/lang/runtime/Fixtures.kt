/*
 * Shared helpers for the runtime tests: builds parties from one email claim, opens runtime
 * transactions on an in-memory kernel, builds a kernel preloaded with prototypes, and unwraps
 * errors that the evaluator reports.
 */
package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.Proto
import com.valrenia.platform.storage.InMemoryKernel
import com.valrenia.platform.storage.Transaction
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.assertThrows

/**
 * A party is identified only by a single "email" claim holding one address.
 */
fun party(email: String) = PartyValue(Claims(mapOf("email" to setOf(email))))

/**
 * Acts as a multi-agent named "user" with the party's claims. The optional caller names the
 * protocol party to act as, and the configuration defaults to a plain session configuration.
 */
fun InMemoryKernel.transaction(
    party: PartyValue,
    caller: String? = null,
    configuration: SessionConfiguration = SessionConfiguration(),
) = RuntimeTransaction.create(Transaction(), this, MultiAgent("user", party.claims, caller), configuration)

fun kernelWith(vararg protos: Proto<*>) = InMemoryKernel().apply { store(*protos) }

/**
 * The error that [block] raises, taken out of the [EvaluationException] that reports it where there is one.
 */
inline fun <reified T : Throwable> assertError(noinline block: () -> Unit): T {
    val error = assertThrows<Throwable>(block)
    // When the error is not an EvaluationException, or it has no cause, the thrown error itself is
    // checked against T.
    return assertInstanceOf(T::class.java, (error as? EvaluationException)?.cause ?: error)
}
