/*
 * Implements the built-in methods for Symbol values and for collections of them, registered by
 * signature in stdlibFunctions. Each implementation gets its arguments as a list with the receiver
 * first. It checks their runtime kinds and throws ArgumentRuntimeErrorException, naming the method
 * and the offending type, on a mismatch. The binaryOp and scalarOp factories build the
 * two-argument lambdas, so the arithmetic and comparison entries share the same checks before
 * calling a SymbolValue operation.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.CollectionValue
import com.valrenia.npl.lang.NameType
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.SymbolValue
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.npl.lang.runtime.Native
import com.valrenia.npl.lang.runtime.NativeImpl

object SymbolMethods {
    /**
     * Takes exactly one argument, the collection, because single() throws for any other count.
     * Elements are cast one at a time, so the first element that is not a symbol ends the sum with
     * an error.
     */
    private fun sumImpl(
        list: List<Value>,
        typeArguments: List<TypeInstanceRef>,
    ): Value {
        val collection =
            (
                list.single() as? CollectionValue
                    ?: throw ArgumentRuntimeErrorException("sum", listOf(list.single().type.resolved))
            ).value.map {
                it as? SymbolValue
                    ?: throw ArgumentRuntimeErrorException("sum", listOf(it.type.resolved))
            }
        // Every element must accept the type of the first element
        if (!collection.all { a -> a.type.accepts(collection[0].type) }) {
            throw IllegalStateException("Incompatible symbol types.")
        }
        // The fold starts from a zero tagged with the single type argument, so an empty collection
        // gives that zero instead of failing. For elements 3 and 4 it computes 0+3=3, then 3+4=7.
        return collection.fold(
            SymbolValue(NumberValue(0), typeArguments.single().resolved as NameType),
        ) { x, y -> x.add(y) }
    }

    /**
     * Drops the unit and returns the wrapped NumberValue itself.
     */
    private fun toNumberImpl(
        list: List<Value>,
    ): Value =
        (list.single() as? SymbolValue ?: throw ArgumentRuntimeErrorException(
            "toNumber",
            listOf(list.single().type.resolved),
        )).value

    private fun unitImpl(
        list: List<Value>,
    ): Value {
        val symbolValue = list.single() as? SymbolValue ?: throw ArgumentRuntimeErrorException(
            "unit",
            listOf(list.single().type.resolved),
        )
        // The unit is given as the name of the resolved type argument.
        return TextValue(symbolValue.typeArgument.resolved.name)
    }

    private val plus = binaryOp("plus") { x, y -> x.add(y) }
    private val minus = binaryOp("minus") { x, y -> x.subtract(y) }
    /**
     * Scalar operations take a plain number as the second operand. Only the first argument must be
     * a symbol, and the result keeps that symbol's type.
     */
    private val times = scalarOp("multiplyBy") { x, y -> x.multiply(y) }
    private val divide = scalarOp("divideBy") { x, y -> x.divide(y) }
    private val remainder = scalarOp("remainder") { x, y -> x.remainder(y) }
    /**
     * Uses list[0] rather than single(), so extra arguments are ignored. The result keeps the
     * receiver's type argument and only flips the sign of its number.
     */
    private val negative = { list: List<Value> ->
        val receiver = list[0] as? SymbolValue ?: throw ArgumentRuntimeErrorException(
            "negative",
            listOf(list[0].type.resolved),
        )
        SymbolValue(
            NumberValue(receiver.value.value.negate()),
            receiver.typeArgument,
        )
    }
    /**
     * Once binaryOp has checked the types, comparisons look only at the underlying numbers. For
     * example, 2 and 5 give true for lessThan.
     */
    private val lt = binaryOp("lessThan") { x, y -> BooleanValue(x.value.value < y.value.value) }
    private val gt = binaryOp("greaterThan") { x, y -> BooleanValue(x.value.value > y.value.value) }
    private val lte = binaryOp("lessThanOrEqual") { x, y -> BooleanValue(x.value.value <= y.value.value) }
    private val gte = binaryOp("greaterThanOrEqual") { x, y -> BooleanValue(x.value.value >= y.value.value) }

    /**
     * This map must stay below the operation fields. Object properties are set up in order, so
     * placing the map first would register those fields before they are assigned.
     */
    val stdlibFunctions: Map<String, NativeImpl> = mapOf(
        "/Symbol<T>::lang/core/negative" to Native.create(negative),
        "/Symbol<T>::lang/core/plus" to Native.create(plus),
        "/Symbol<T>::lang/core/minus" to Native.create(minus),
        "/Symbol<T>::lang/core/divideBy" to Native.create(divide),
        "/Symbol<T>::lang/core/multiplyBy" to Native.create(times),
        "/Symbol<T>::lang/core/remainder" to Native.create(remainder),
        "/Symbol<T>::lang/core/unit" to Native.create(::unitImpl),
        "/Symbol<T>::lang/core/toNumber" to Native.create(::toNumberImpl),
        "/Collection<Symbol<T>>::lang/core/sum" to Native.create(::sumImpl),
        "/Symbol<T>::lang/core/lessThan" to Native.create(lt),
        "/Symbol<T>::lang/core/greaterThan" to Native.create(gt),
        "/Symbol<T>::lang/core/lessThanOrEqual" to Native.create(lte),
        "/Symbol<T>::lang/core/greaterThanOrEqual" to Native.create(gte),
    )

    private inline fun <T : Value> binaryOp(
        name: String,
        crossinline operation: (SymbolValue, SymbolValue) -> T,
    ): (List<Value>) -> T =
        { list: List<Value> ->
            val x = list[0] as? SymbolValue ?: throw ArgumentRuntimeErrorException(name, listOf(list[0].type.resolved))
            val y = list[1] as? SymbolValue ?: throw ArgumentRuntimeErrorException(name, listOf(list[1].type.resolved))
            if (!x.type.accepts(y.type)) {
                // Thrown when the first operand's type does not accept the second's. The check
                // runs before the operation, so nothing is computed for incompatible types.
                throw IllegalStateException("Incompatible symbol types '${x.type}' and '${y.type}'")
            }
            operation(x, y)
        }

    /**
     * Unlike binaryOp, no type compatibility check is made, because the second argument is a
     * NumberValue rather than a symbol.
     */
    private inline fun scalarOp(
        name: String,
        crossinline operation: (SymbolValue, NumberValue) -> SymbolValue,
    ): (List<Value>) -> SymbolValue =
        { list: List<Value> ->
            val x = list[0] as? SymbolValue ?: throw ArgumentRuntimeErrorException(
                name,
                listOf(list[0].type.resolved),
            )
            val y = list[1] as? NumberValue ?: throw ArgumentRuntimeErrorException(
                name,
                listOf(list[1].type.resolved),
            )
            operation(x, y)
        }
}
