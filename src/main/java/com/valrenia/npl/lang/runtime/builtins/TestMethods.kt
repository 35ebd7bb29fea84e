/*
 * Implements the native builtins of the language's test library: assertions, time control,
 * notification counting and protocol storage. Each implementation takes a positional argument list
 * whose first element is the TestValue receiver. A passing step is reported to that receiver's
 * listener, and a failing one throws TestException or TestAssertFailExpectedRuntimeErrorException.
 * The stdlibFunctions map binds each builtin path to its implementation, using Native.withRuntime
 * where the RuntimeDelegate is needed. Runtime access covers invoking functions, reading sent
 * notifications, moving runtimeTime or dereferencing protocols. setTime and sleep both write the
 * shared runtimeTime, so they change the clock seen by every later call in the same runtime.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.BooleanType
import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.Creator
import com.valrenia.npl.lang.DateTimeValue
import com.valrenia.npl.lang.Error
import com.valrenia.npl.lang.FunctionProto
import com.valrenia.npl.lang.FunctionType
import com.valrenia.npl.lang.FunctionValue
import com.valrenia.npl.lang.NotificationValue
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.PrototypeLoader
import com.valrenia.npl.lang.TestValue
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.UnitValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.EvaluationException
import com.valrenia.npl.lang.runtime.Native
import com.valrenia.npl.lang.runtime.NativeImpl
import com.valrenia.npl.lang.runtime.RuntimeDelegate
import com.valrenia.npl.lang.runtime.RuntimeErrorException
import com.valrenia.npl.lang.runtime.TestAssertFailExpectedRuntimeErrorException

import java.time.Duration
import java.time.ZoneOffset

object TestMethods {
    /**
     * Thrown to fail the current test step; its message is the same text that testStepSuccess
     * would have received on a pass.
     */
    class TestException(msg: String) : RuntimeException(msg)

    /**
     * Shared body for the equality assertions; the arguments are receiver, expected, actual and an
     * optional user message at index 3. The message is built before the check runs. For example,
     * user message "sum" with values 1 and 2 gives "sum ==> Expect '1', got '2'.". Without a user
     * message, listOfNotNull drops the missing entry and only the default part remains.
     */
    private fun assertEqualsNotEqualsImpl(
        args: List<Value>,
        check: (Value, Value) -> Boolean,
        defaultMessageGenerator: (Value, Value) -> String,
    ): Value {
        val self = args[0] as TestValue
        val expected = args[1]
        val actual = args[2]

        val message = listOfNotNull(args.getOrNull(3), defaultMessageGenerator(expected, actual)).joinToString(
            " ==> ",
        )

        return if (check(expected, actual)) {
            self.listener.testStepSuccess(message)
            UnitValue
        } else {
            throw TestException(message)
        }
    }

    /**
     * Equality is whatever Value's equals defines for the two runtime values.
     */
    private fun assertEqualsImpl(
        args: List<Value>,
    ): Value = assertEqualsNotEqualsImpl(args, { e, a -> e == a }, { e, a -> "Expect '$e', got '$a'." })

    private fun assertNotEqualsImpl(
        args: List<Value>,
    ): Value = assertEqualsNotEqualsImpl(args, { e, a -> e != a }, { e, a -> "Expect not '$e', got '$a'." })

    /**
     * Single-value version of the equality helper, with the optional user message at index 2 and a
     * fixed default message.
     */
    private fun assertTrueFalseImpl(
        args: List<Value>,
        check: (Value) -> Boolean,
        defaultMessage: String,
    ): Value {
        val self = args[0] as TestValue
        val actual = args[1]

        val message = listOfNotNull(args.getOrNull(2), defaultMessage).joinToString(" ==> ")
        return if (check(actual)) {
            self.listener.testStepSuccess(message)
            UnitValue
        } else {
            throw TestException(message)
        }
    }

    private fun assertTrueImpl(args: List<Value>): Value {
        // Only a BooleanValue holding true passes; any other value, including one that is not a
        // boolean, fails the step instead of raising a type error.
        return assertTrueFalseImpl(args, { a -> a == BooleanValue(true) }, "Expect value to be true.")
    }

    private fun assertFalseImpl(args: List<Value>): Value {
        return assertTrueFalseImpl(args, { a -> a == BooleanValue(false) }, "Expect value to be false.")
    }

    /**
     * Invokes the function argument with no arguments and passes only if that throws
     * EvaluationException. It returns the failure text as a TextValue, preferring the wrapped
     * cause's message and falling back to the exception's own.
     */
    private fun assertFailsImpl(
        runtime: RuntimeDelegate,
        args: List<Value>,
    ): Value {
        val self = args[0] as TestValue
        val callee = args[1] as FunctionValue
        val userMessage = args.getOrNull(2)?.toString()

        try {
            runtime.runInvoke(callee, listOf())
        } catch (e: EvaluationException) {
            // The user message, when given, is prefixed with " ==> " in the same form the other
            // assertions use.
            self.listener.testStepSuccess((userMessage ?.let { "$it ==> " } ?: "") + "Expect action to fail.")
            return TextValue(e.cause?.localizedMessage ?: e.localizedMessage)
        }

        // Reached only when the invocation returned normally, so the expected failure never
        // happened.
        throw TestAssertFailExpectedRuntimeErrorException(userMessage)
    }

    /**
     * Like assertFails, but the exception's cause must also be a RuntimeErrorException whose code
     * equals args[2], truncated by toInt. For example, expected 3 with cause code 3 passes. Cause
     * code 5, or a cause of another type (which yields null), throws with both codes.
     */
    private fun assertFailsWithImpl(
        runtime: RuntimeDelegate,
        args: List<Value>,
    ): Value {
        val self = args[0] as TestValue
        val callee = args[1] as FunctionValue
        val expectedErrorCode = (args[2] as NumberValue).value.toInt()
        val userMessage = args.getOrNull(3)?.toString()

        try {
            runtime.runInvoke(callee, listOf())
        } catch (e: EvaluationException) {
            val actualErrorCode = (e.cause as? RuntimeErrorException)?.code

            if (actualErrorCode == null || actualErrorCode != expectedErrorCode) {
                throw TestAssertFailExpectedRuntimeErrorException(userMessage, expectedErrorCode, actualErrorCode)
            }

            self.listener.testStepSuccess(
                (userMessage ?.let { "$it ==> " } ?: "") + "Successfully failed with $expectedErrorCode.",
            )

            return TextValue(e.cause?.localizedMessage ?: e.localizedMessage)
        }

        // No exception at all, so only the expected code is reported.
        throw TestAssertFailExpectedRuntimeErrorException(userMessage, expectedErrorCode)
    }

    /**
     * The description is required and serves as the message for both the passing and the failing
     * outcome.
     */
    private fun testOkImpl(args: List<Value>): Value {
        val self = args[0] as TestValue
        val predicate = args[1] as BooleanValue
        val description = (args[2] as TextValue).value

        return if (predicate.value) {
            self.listener.testStepSuccess(description)
            UnitValue
        } else {
            throw TestException(description)
        }
    }

    /**
     * Only passes the expected step count, truncated to Int, to the listener.
     */
    @Deprecated("No substitute")
    private fun testPlanImpl(args: List<Value>): Value {
        val self = args[0] as TestValue
        val planCount = args[1] as NumberValue

        self.listener.setPlan(planCount.value.toInt())

        return UnitValue
    }

    /**
     * Writes the text to the listener's debug output and returns the receiver itself rather than
     * UnitValue.
     */
    private fun testCommentImpl(args: List<Value>): Value {
        val receiver = args[0] as TestValue
        receiver.listener.debug((args[1] as TextValue).value)
        return receiver
    }

    // Sets the runtime clock and returns the previous time.
    private fun testSetTimeImpl(
        runtime: RuntimeDelegate,
        args: List<Value>,
    ): DateTimeValue {
        // The old instant is wrapped as a UTC date-time, while toInstant discards the new value's
        // zone, so only the point in time is stored.
        val oldTime = runtime.runtimeTime.atZone(ZoneOffset.UTC)
        val oldTimeValue = DateTimeValue(oldTime)
        val newTime = (args[1] as DateTimeValue).value.toInstant()

        runtime.runtimeTime = newTime

        return oldTimeValue
    }

    /**
     * Arguments are checked with safe casts, so a wrong type yields TestException with a call-site
     * type mismatch message instead of a ClassCastException. The predicate's declared result must
     * be Boolean before any notification is examined.
     */
    private fun testExpectNotificationsImpl(
        runtime: RuntimeDelegate,
        args: List<Value>,
    ): UnitValue {
        val self = args[0] as TestValue

        val protocol = args[1] as? ProtocolReferenceValue ?: throw TestException(
            Error.callSiteTypeMismatch("protocol", args[1].type.toDisplayString()),
        )
        val notification = args[2] as? NotificationValue ?: throw TestException(
            Error.callSiteTypeMismatch("notification", args[2].type.toDisplayString()),
        )
        val expectedCount = ((args[3] as? NumberValue)?.value ?: throw TestException(
            Error.callSiteTypeMismatch("Number", args[3].type.toDisplayString()),
        )).toInt()
        val callee = args[4] as? FunctionValue ?: throw TestException(
            Error.callSiteTypeMismatch("function", args[4].type.toDisplayString()),
        )

        // The predicate's prototype is loaded so its declared type can be checked without invoking
        // it.
        val functionProto = runtime.runLoadProto(callee.protoRef) as FunctionProto
        if ((functionProto.actualType as FunctionType).result.resolved !is BooleanType) {
            throw TestException("Expected `function` type with return type `Boolean`.")
        }

        // Count the notifications of this type sent by the protocol that satisfy the predicate.
        val count = runtime.notifications.filter { n ->
            n.protocolId == protocol.id && n.protoId == notification.type.protoId
        }.count { n ->
            val result = runtime.runInvoke(callee, n.arguments) as BooleanValue
            // The predicate receives each notification's own arguments, and the cast assumes it
            // returns a BooleanValue, as the type check above requires.
            result.value
        }

        // The match count must equal the expected count exactly; for example, 3 matches against an
        // expectation of 2 fails.
        if (count == expectedCount) {
            self.listener.testStepSuccess("Notification `${notification.type.toDisplayString()}` found [$count].")
            return UnitValue
        } else {
            throw TestException(
                "Notification `${notification.type.toDisplayString()}` expected [$expectedCount] but found [$count].",
            )
        }
    }

    /**
     * Dereferences the protocol reference and stores the resulting state on the receiver under the
     * text key, where loadProtocol with the same key can find it.
     */
    private fun testStoreProtocolImpl(
        runtime: RuntimeDelegate,
        args: List<Value>,
    ): UnitValue {
        val self = args[0] as TestValue
        val key = args[1] as TextValue
        val protocol = args[2] as? ProtocolReferenceValue ?: throw TestException(
            Error.callSiteTypeMismatch("protocol", args[2].type.toDisplayString()),
        )

        self.storeProtocol(key.value, runtime.dereference(protocol))

        return UnitValue
    }

    /**
     * Rebuilds a reference from a stored state's id and the type of its value.
     */
    private fun toReferenceValue(state: ProtocolState): ProtocolReferenceValue =
        ProtocolReferenceValue(state.id, state.value.type)

    /**
     * Returns an optional holding a reference to the protocol stored under the key, or an empty
     * optional when the key is absent. The stored state is dereferenced again through the runtime,
     * and protocolRef.copy takes the type from that current state. If createOptional returns null,
     * the empty optional is returned instead.
     */
    private fun testLoadProtocolImpl(
        runtime: RuntimeDelegate,
        args: List<Value>,
    ): Value {
        val self = args[0] as TestValue
        val key = args[1] as TextValue
        val state = self.loadProtocol(key.value)

        if (state != null) {
            val protocolRef = toReferenceValue(state)
            runtime.dereference(protocolRef).value.let { protocolValue ->
                val value = Creator.createOptional(
                    PrototypeLoader(runtime::runLoadProto),
                    protocolRef.copy(type = protocolValue.type),
                    protocolValue.type,
                )
                if (value != null) {
                    return value
                }
            }
        }
        return Creator.createOptional(PrototypeLoader(runtime::runLoadProto), null)
    }

    /**
     * Advances the runtime clock by a millisecond count; for example, 1500 moves it forward 1.5
     * seconds. longValueExact throws ArithmeticException when the number is not exactly
     * representable as a long.
     */
    private fun testSleepImpl(
        runtime: RuntimeDelegate,
        args: List<Value>,
    ): Value {
        val oldTime = runtime.runtimeTime.atZone(ZoneOffset.UTC)
        val millis = (args[1] as NumberValue).value.longValueExact()
        val newTime = oldTime.plus(Duration.ofMillis(millis)).toInstant()

        runtime.runtimeTime = newTime

        return UnitValue
    }

    /**
     * Keys are the fully qualified builtin paths; Native.create wraps implementations that need
     * only the arguments. The last two entries use paths without the "/Test::" prefix.
     */
    val stdlibFunctions: Map<String, NativeImpl> = mapOf(
        "/Test::lang/test/assertEquals" to Native.create { args -> assertEqualsImpl(args) },
        "/Test::lang/test/assertNotEquals" to Native.create { args -> assertNotEqualsImpl(args) },
        "/Test::lang/test/assertTrue" to Native.create { args -> assertTrueImpl(args) },
        "/Test::lang/test/assertFalse" to Native.create { args -> assertFalseImpl(args) },
        "/Test::lang/test/assertFails" to Native.withRuntime { runtime, args -> assertFailsImpl(runtime, args) },
        "/Test::lang/test/assertFailsWith" to Native.withRuntime { runtime, args -> assertFailsWithImpl(runtime, args) },
        "/Test::lang/test/plan" to Native.create { args -> testPlanImpl(args) },
        "/Test::lang/test/ok" to Native.create { args -> testOkImpl(args) },
        "/Test::lang/test/comment" to Native.create { args -> testCommentImpl(args) },
        "/Test::lang/test/sleep" to Native.withRuntime { runtime, args -> testSleepImpl(runtime, args) },
        "/Test::lang/test/setTime" to Native.withRuntime { runtime, args -> testSetTimeImpl(runtime, args) },
        "/Test::lang/test/expectNotifications" to Native.withRuntime { runtime, args ->
            testExpectNotificationsImpl(
                runtime,
                args,
            )
        },
        "/lang/test/storeProtocol" to Native.withRuntime { runtime, args -> testStoreProtocolImpl(runtime, args) },
        "/lang/test/loadProtocol" to Native.withRuntime { runtime, args -> testLoadProtocolImpl(runtime, args) },
    )
}
