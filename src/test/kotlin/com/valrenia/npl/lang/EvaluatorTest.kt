/*
 * Evaluates hand-built op trees on a runtime backed by an in-memory kernel and a fresh
 * transaction, then checks the value or error that comes back. One test traces variable
 * definition, reassignment, a conditional branch and short-circuiting logic. The other checks that
 * a failed load inside an info op carries that op's location, both on the error and as the one
 * entry of its call stack.
 */
package com.valrenia.npl.lang

import com.valrenia.npl.lang.runtime.EvaluationException
import com.valrenia.npl.lang.runtime.Runtime
import com.valrenia.npl.lang.runtime.Session
import com.valrenia.npl.lang.runtime.SessionConfiguration
import com.valrenia.npl.lang.runtime.UndefinedVariableRuntimeErrorException
import com.valrenia.platform.storage.InMemoryKernel
import com.valrenia.platform.storage.Transaction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class EvaluatorTest {
    /**
     * JUnit 5 creates a new instance for each test by default, so each test gets its own runtime,
     * session and kernel.
     */
    private val runtime = Runtime(Session(Transaction(), InMemoryKernel(), sessionConfiguration = SessionConfiguration()))

    @Test
    fun `a block defines and reassigns a variable, branches and short-circuits`() {
        // Trace: x is defined as 1, so the equality holds and the first branch sets x to "one".
        // The right operand of the OR and of the AND is never loaded, because a load of an
        // undefined name throws, as the second test shows. So skipped is true and alsoSkipped is
        // false. The AND is (true or false) and (false != true), which is true. The final load
        // makes "one" the block's value.
        val op =
            OpBlock(
                OpChunk(
                    listOf(
                        OpStore("x", OpLiteral(1), define = true),
                        OpCond(OpEq(OpLoad("x"), OpLiteral(1)), OpStore("x", OpLiteral("one")), OpStore("x", OpLiteral("other"))),
                        OpStore("skipped", OpOr(OpLiteral(true), OpLoad("undefined")), define = true),
                        OpStore("alsoSkipped", OpAnd(OpLiteral(false), OpLoad("undefined")), define = true),
                        OpAnd(OpOr(OpLoad("skipped"), OpLiteral(false)), OpNe(OpLoad("alsoSkipped"), OpLoad("skipped"))),
                        OpLoad("x"),
                    ),
                ),
            )

        assertEquals(TextValue("one"), runtime.runOp(op))
        // A number constant 2 equals the literal 2.0, so equality compares numeric values and not
        // how the number was written.
        assertEquals(BooleanValue(true), runtime.runOp(OpEq(OpConst(NumberValue(2)), OpLiteral(2.0))))
    }

    @Test
    fun `an undefined variable reports the location of its op and the call stack`() {
        val location = Location("iou.npl", 7)

        // The evaluator wraps the underlying failure, so the specific error class is reached
        // through cause.
        val error = assertThrows<EvaluationException> { runtime.runOp(OpBlock(OpInfo(location, OpLoad("missing")))) }

        assertTrue(error.cause is UndefinedVariableRuntimeErrorException)
        assertEquals(location, error.location)
        // The call stack has exactly one frame here, and it carries the info op's location.
        assertEquals(listOf(location), error.callstack.map { it.location })
    }
}
