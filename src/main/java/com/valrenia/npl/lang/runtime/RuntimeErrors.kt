/*
 * Defines the run-time error types of the language runtime. EvaluationException wraps an
 * underlying failure together with the source location and call stack where evaluation failed.
 * Every other error extends RuntimeErrorException, which carries a numeric code. Each concrete
 * subclass passes a fixed code from 1 to 41 and builds its message from its constructor values,
 * which stay readable as properties so handlers can react to the fields rather than parse the
 * text. Code 7 is the only code shared by several types, through a sealed family.
 */
package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.ElementLocation
import com.valrenia.npl.lang.Location
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.Value
import java.time.Instant

/**
 * An error raised while evaluating ops, with the source [location] and the [callstack] where it happened; the
 * error itself is the [cause].
 */
class EvaluationException(
    message: String,
    val location: Location,
    val callstack: List<ElementLocation>,
    cause: Throwable,
) : RuntimeException(message, cause)

/**
 * An error of a program at run time; [code] tells its kind.
 */
abstract class RuntimeErrorException(val code: Int, message: String, cause: Throwable? = null) : RuntimeException(message, cause)

/**
 * Only OperandIncompatibilityRuntimeErrorException uses this, and its message prints the
 * constant's name, e.g. "Operation AND does not apply to ...".
 */
enum class Operation { OR, AND }

/**
 * The id is plain text, so requireId("pay", "amount > 0") yields "pay: amount > 0"; nothing
 * escapes a colon inside elementName.
 */
object Errors {
    /**
     * Identifies the requirement [message] of the element [elementName].
     */
    fun requireId(elementName: String, message: String): String = "$elementName: $message"
}

/**
 * The Instant is rendered with its own toString, so the message shows ISO-8601 UTC text.
 */
class ActionNotYetValidRuntimeErrorException(val from: Instant) :
    RuntimeErrorException(1, "Action is not valid before $from")

class ActionValidityExpiredRuntimeErrorException(val until: Instant) :
    RuntimeErrorException(2, "Action is not valid after $until")

/**
 * A null mandatory means "at least": expected 2, actual 1 gives "Expected at least 2 argument(s),
 * got 1"; mandatory 2 gives "Expected 2 argument(s), got 1"; mandatory 1, expected 3, actual 0
 * gives "Expected 1 to 3 argument(s), got 0".
 */
class ArgumentArityRuntimeErrorException(val expected: Int, val mandatory: Int?, val actual: Int) :
    RuntimeErrorException(
        3,
        if (mandatory == null || mandatory == expected) {
            "Expected ${if (mandatory == null) "at least " else ""}$expected argument(s), got $actual"
        } else {
            "Expected $mandatory to $expected argument(s), got $actual"
        },
    )

/**
 * joinToString uses its default ", " separator, so two types appear as "Text, Number"; an empty
 * list leaves nothing after "of type".
 */
class ArgumentRuntimeErrorException(val name: String, val types: List<Type>) :
    RuntimeErrorException(4, "Invalid argument '$name' of type ${types.joinToString { it.toDisplayString() }}")

/**
 * Only requireId reaches the message; the assertion text is kept just as a property.
 */
class AssertionFailedRuntimeErrorException(val assertion: String, val requireId: String) :
    RuntimeErrorException(5, "Assertion failed: $requireId")

class CallTypeRuntimeErrorException(val type: Type) :
    RuntimeErrorException(6, "Cannot call a value of type ${type.toDisplayString()}")

/**
 * Every subclass of this sealed class reports code 7, so the subclass, not the code, tells which
 * kind of concurrent change happened.
 */
sealed class ConcurrentModificationRuntimeErrorException(message: String) : RuntimeErrorException(7, message) {
    // The conflicting protocol id is kept for handlers and also printed in the message.
    class Protocol(val id: ProtocolId) : ConcurrentModificationRuntimeErrorException("Protocol $id was modified concurrently")
}

class EmptyOptionalRuntimeErrorException : RuntimeErrorException(8, "Optional is empty")

class EmptyPartyClaimsRuntimeErrorException : RuntimeErrorException(9, "A party claim has no values")

/**
 * The agents list is printed with the list's toString, e.g. "Agents [a, b] may not invoke ...".
 */
class IllegalActionInvocationRuntimeErrorException(val agents: List<String>, val action: String, val protocol: String) :
    RuntimeErrorException(10, "Agents $agents may not invoke action '$action' of '$protocol'")

class IllegalFinalStateTransitionRuntimeErrorException(val state: String) :
    RuntimeErrorException(11, "Cannot leave final state '$state'")

class IllegalPropertySetRuntimeErrorException(val key: String, val type: String) :
    RuntimeErrorException(12, "Cannot set property '$key' of a value of type $type")

class IllegalProtocolAccessRuntimeErrorException(val description: String, val id: ProtocolId) :
    RuntimeErrorException(13, "Illegal access to protocol $id $description")

/**
 * The expected states print as a bracketed list, e.g. "expected one of [draft, open]".
 */
class IllegalProtocolStateRuntimeErrorException(val state: String, val expected: List<String>) :
    RuntimeErrorException(14, "Protocol is in state '$state', expected one of $expected")

class IndexExceedsBoundsRuntimeErrorException(val index: Int, val size: Int) :
    RuntimeErrorException(15, "Index $index out of bounds for size $size")

class InvalidAnonymizeArgumentRuntimeErrorException(val argument: Value) :
    RuntimeErrorException(16, "Anonymize replacement '$argument' is not a map")

class InvalidAnonymizeArgumentTypeRuntimeErrorException(
    val id: ProtocolId,
    val field: String,
    val expected: String,
    val actual: String,
) : RuntimeErrorException(17, "Field '$field' of protocol $id expects $expected, got $actual")

class InvalidCallerRuntimeErrorException(val caller: String, val parties: Set<String>) :
    RuntimeErrorException(18, "Caller '$caller' is none of the parties $parties")

class InvalidClaimsRuntimeErrorException(val protocol: String, val claim: String) :
    RuntimeErrorException(19, "Claim '$claim' may not be used by a party of '$protocol'")

/**
 * The number is printed with its toString, so the message shows whatever text NumberValue gives.
 */
class InvalidIntegerRuntimeErrorException(val value: NumberValue) :
    RuntimeErrorException(20, "$value is not an integer")

class InvalidListSizeRuntimeErrorException(val name: String, val expected: Int, val actual: Int) :
    RuntimeErrorException(21, "List '$name' has size $actual, expected $expected")

class LambdaTypeRuntimeErrorException(val expected: Type, val actual: Type, val fun_: String) :
    RuntimeErrorException(22, "Function passed to $fun_ returned ${actual.toDisplayString()}, expected ${expected.toDisplayString()}")

/**
 * Only claims.value is printed, not the Claims wrapper itself.
 */
class MultiAgentResolutionRuntimeErrorException(val claims: Claims, val action: String, val protocol: String) :
    RuntimeErrorException(23, "No party of action '$action' of '$protocol' matches the claims ${claims.value}")

class NonBooleanAssertionRuntimeErrorException(val type: Type) :
    RuntimeErrorException(24, "Assertion of type ${type.toDisplayString()} is not a Boolean")

class NotAPartyRuntimeErrorException(val index: Int) :
    RuntimeErrorException(25, "Party $index is not a party")

class NotifyTypeRuntimeErrorException(val type: Type) :
    RuntimeErrorException(26, "Cannot notify a value of type ${type.toDisplayString()}")

class OperandIncompatibilityRuntimeErrorException(val operation: Operation, val lhs: Type, val rhs: Type) :
    RuntimeErrorException(27, "Operation $operation does not apply to ${lhs.toDisplayString()} and ${rhs.toDisplayString()}")

class PartyArityRuntimeErrorException(val expected: Int, val actual: Int) :
    RuntimeErrorException(28, "Expected $expected party(ies), got $actual")

class PropertyAccessRuntimeErrorException(val key: String, val type: Type) :
    RuntimeErrorException(29, "Cannot read property '$key' of a value of type ${type.toDisplayString()}")

/**
 * Both codes default to null, so the error can be built with only a user message.
 */
class TestAssertFailExpectedRuntimeErrorException(
    val userMessage: String?,
    val expectedCode: Int? = null,
    val actualCode: Int? = null,
) : RuntimeErrorException(
        30,
        listOfNotNull(
            userMessage,
            when {
                // The first matching branch wins, so a null expectedCode ignores actualCode;
                // listOfNotNull drops a null userMessage, leaving just "Expected failure".
                expectedCode == null -> "Expected failure"
                // With userMessage "boom", expected 5 and actual 8, the joined message reads "boom
                // ==> Expected failure with code 5, got 8".
                actualCode == null -> "Expected failure with code $expectedCode"
                else -> "Expected failure with code $expectedCode, got $actualCode"
            },
        ).joinToString(" ==> "),
    )

class TimeConstraintTypeRuntimeErrorException(val type: Type) :
    RuntimeErrorException(31, "Time constraint of type ${type.toDisplayString()} is not a DateTime")

/**
 * Only the two lookup failures use ProtoId; the other protocol errors in this set identify the
 * target by ProtocolId.
 */
class UndefinedActionRuntimeErrorException(val action: String, val protoId: ProtoId) :
    RuntimeErrorException(32, "Action '$action' is not defined in $protoId")

class UndefinedPropertyRuntimeErrorException(val key: String, val type: Type) :
    RuntimeErrorException(33, "Property '$key' is not defined in ${type.toDisplayString()}")

class UndefinedVariableRuntimeErrorException(val name: String) :
    RuntimeErrorException(34, "Variable '$name' is not defined")

class UnknownFieldAnonymizeRuntimeErrorException(val id: ProtocolId, val field: String) :
    RuntimeErrorException(35, "Protocol $id has no field '$field' to anonymize")

/**
 * Here the type is a plain string, whereas UndefinedPropertyRuntimeErrorException takes a Type and
 * prints its display string.
 */
class UnknownFieldSetRuntimeErrorException(val name: String, val type: String) :
    RuntimeErrorException(36, "Field '$name' is not defined in $type")

class UnknownProtocolRuntimeErrorException(val id: ProtocolId) :
    RuntimeErrorException(37, "Unknown protocol $id")

class UnknownPrototypeRuntimeErrorException(val id: ProtoId) :
    RuntimeErrorException(38, "Unknown prototype $id")

class UnknownStateRuntimeErrorException(val name: String) :
    RuntimeErrorException(39, "Unknown state '$name'")

class UnknownTypeRuntimeErrorException(val typeId: String) :
    RuntimeErrorException(40, "Unknown type $typeId")

/**
 * The wrapped error is both embedded in the message through its toString and passed on as the
 * cause, so its stack trace is kept.
 */
class UnrecoverableRuntimeErrorException(error: Throwable) :
    RuntimeErrorException(41, "Unrecoverable error: $error", error)
