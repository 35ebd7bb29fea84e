/*
 * Defines the language's text operators as builtin values, each pairing a callable implementation
 * with a function type that declares two text parameters, receiver and other, plus a result type.
 * Concatenation yields text, and the four orderings yield booleans using Kotlin's String
 * comparison, which orders by UTF-16 char values, so "B" < "a" holds. Every implementation first
 * casts both arguments to text values and throws an argument error carrying the operator name and
 * the offending argument's type when a cast fails. The private factories build the same pairing
 * from a supplied lambda.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.BooleanType
import com.valrenia.dpl.lang.BooleanValue
import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.TextType
import com.valrenia.dpl.lang.TextValue
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.dpl.lang.runtime.BuiltinValue

object TextMethods {
    /**
     * Example: receiver "ab" and other "cd" give "abcd"; an empty other yields the receiver's text
     * unchanged.
     */
    val plus =
        BuiltinValue(
            BinaryOpPlus("plus"),
            FunctionType("plus", listOf("receiver" to TextType, "other" to TextType), TextType, true),
        )

    /**
     * The string passed to the implementation is the name reported in its argument errors, so it
     * is kept identical to the declared function name.
     */
    val lt =
        BuiltinValue(
            ComparisonLessThan("lessThan"),
            FunctionType("lessThan", listOf("receiver" to TextType, "other" to TextType), BooleanType, true),
        )

    val gt =
        BuiltinValue(
            ComparisonGreaterThan("greaterThan"),
            FunctionType("greaterThan", listOf("receiver" to TextType, "other" to TextType), BooleanType, true),
        )

    val lte =
        BuiltinValue(
            ComparisonLessThanOrEqual("lessThanOrEqual"),
            FunctionType("lessThanOrEqual", listOf("receiver" to TextType, "other" to TextType), BooleanType, true),
        )

    val gte =
        BuiltinValue(
            ComparisonGreaterThanOrEqual("greaterThanOrEqual"),
            FunctionType("greaterThanOrEqual", listOf("receiver" to TextType, "other" to TextType), BooleanType, true),
        )

    /**
     * Builds a text-returning builtin from an arbitrary string function, routing it through
     * TextBinaryOp2 so its argument checks match those of plus.
     */
    private fun binaryOp(
        name: String,
        op: (String, String) -> String,
    ) = BuiltinValue(
        TextBinaryOp2(name, op),
        FunctionType(name, listOf("receiver" to TextType, "other" to TextType), TextType, true),
    )

    /**
     * Boolean counterpart of binaryOp: the predicate runs inside Comparison2 and the declared
     * result type is boolean.
     */
    private fun comparison(
        name: String,
        op: (String, String) -> Boolean,
    ) = BuiltinValue(
        Comparison2(name, op),
        FunctionType(name, listOf("receiver" to TextType, "other" to TextType), BooleanType, true),
    )

    private class BinaryOpPlus(
        private val name: String,
    ) : (List<Value>) -> Value {
        override fun invoke(args: List<Value>): Value {
            // args[0] and args[1] are read without a size check, so a call with fewer than two
            // arguments throws an index exception instead of an argument error.
            val receiver =
                (args[0] as? TextValue)
                    ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type))
            val other =
                (args[1] as? TextValue)
                    ?: throw ArgumentRuntimeErrorException(name, listOf(args[1].type))
            // Only the contents are concatenated; the result is wrapped in a fresh text value.
            return TextValue(receiver.value + other.value)
        }
    }

    private class ComparisonLessThan(
        private val name: String,
    ) : (List<Value>) -> BooleanValue {
        override fun invoke(args: List<Value>): BooleanValue {
            val receiver =
                (args[0] as? TextValue)
                    ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type))
            val other =
                (args[1] as? TextValue)
                    ?: throw ArgumentRuntimeErrorException(name, listOf(args[1].type))
            // Compares char by char: "apple" < "apply" because 'e' < 'y', and "ab" < "abc" because
            // a proper prefix sorts first.
            return BooleanValue(receiver.value < other.value)
        }
    }

    private class ComparisonGreaterThan(
        private val name: String,
    ) : (List<Value>) -> BooleanValue {
        override fun invoke(args: List<Value>): BooleanValue {
            val receiver =
                (args[0] as? TextValue)
                    ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type))
            val other =
                (args[1] as? TextValue)
                    ?: throw ArgumentRuntimeErrorException(name, listOf(args[1].type))
            // For equal strings such as "x" and "x" this gives false, while the OrEqual variants
            // give true.
            return BooleanValue(receiver.value > other.value)
        }
    }

    private class ComparisonLessThanOrEqual(
        private val name: String,
    ) : (List<Value>) -> BooleanValue {
        override fun invoke(args: List<Value>): BooleanValue {
            val receiver =
                (args[0] as? TextValue)
                    ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type))
            val other =
                (args[1] as? TextValue)
                    ?: throw ArgumentRuntimeErrorException(name, listOf(args[1].type))
            // Equal contents count as a match, so "x" <= "x" is true.
            return BooleanValue(receiver.value <= other.value)
        }
    }

    private class ComparisonGreaterThanOrEqual(
        private val name: String,
    ) : (List<Value>) -> BooleanValue {
        override fun invoke(args: List<Value>): BooleanValue {
            val receiver =
                (args[0] as? TextValue)
                    ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type))
            val other =
                (args[1] as? TextValue)
                    ?: throw ArgumentRuntimeErrorException(name, listOf(args[1].type))
            // Mirrors lessThanOrEqual with operands swapped: "a" >= "b" is false.
            return BooleanValue(receiver.value >= other.value)
        }
    }

    /**
     * Generic form of the comparisons above, where the predicate supplied at construction decides
     * the result after the same two casts.
     */
    private class Comparison2(
        private val name: String,
        private val op: (String, String) -> Boolean,
    ) : (List<Value>) -> BooleanValue {
        override fun invoke(args: List<Value>): BooleanValue {
            val receiver =
                (args[0] as? TextValue)
                    ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type))
            val other =
                (args[1] as? TextValue)
                    ?: throw ArgumentRuntimeErrorException(name, listOf(args[1].type))
            return BooleanValue(op(receiver.value, other.value))
        }
    }
}
