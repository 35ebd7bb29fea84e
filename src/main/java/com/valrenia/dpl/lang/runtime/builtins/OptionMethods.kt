/*
 * Provides the three built-in option methods getOrElse, getOrFail and isPresent. Each pairs a
 * Kotlin implementation with a signature built by ConstructedFunctionType.createMethod from the
 * receiver's OptionType. Its element type comes from that type's single type parameter. At run
 * time the implementations receive the option as the first argument and treat a null value as
 * empty.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.BooleanType
import com.valrenia.dpl.lang.BooleanValue
import com.valrenia.dpl.lang.ConstructedFunctionType
import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.OptionType
import com.valrenia.dpl.lang.OptionValue
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.dpl.lang.runtime.BuiltinValue
import com.valrenia.dpl.lang.runtime.EmptyOptionRuntimeErrorException

object OptionMethods {
    /**
     * For an option whose type parameter is Int, both the alternative parameter and the result are
     * typed Int. single() throws unless the OptionType has exactly one type parameter.
     */
    private val getOrElseType: ConstructedFunctionType =
        ConstructedFunctionType.createMethod<OptionType>(
            method0Ctor = { receiver, _ ->
                FunctionType(
                    name = "getOrElse",
                    parameters = listOf("receiver" to receiver, "transformer" to receiver.typeParams.single()),
                    returnValue = receiver.typeParams.single(),
                    command = true,
                )
            },
            cannedArgs = emptyList(),
            argRange = null,
            argTypeCheck = ConstructedFunctionType.noArgTypeCheck,
        )

    private val getOrFailType: ConstructedFunctionType =
        ConstructedFunctionType.createMethod<OptionType>(
            method0Ctor = { receiver, _ ->
                FunctionType(
                    name = "getOrFail",
                    parameters = listOf("receiver" to receiver),
                    returnValue = receiver.typeParams.single(),
                    command = true,
                )
            },
            cannedArgs = emptyList(),
            argRange = null,
            argTypeCheck = ConstructedFunctionType.noArgTypeCheck,
        )

    private val isPresentType: ConstructedFunctionType =
        ConstructedFunctionType.createMethod<OptionType>(
            method0Ctor = { receiver, _ ->
                FunctionType(
                    name = "isPresent",
                    parameters = listOf("receiver" to receiver),
                    returnValue = BooleanType,
                    command = true,
                )
            },
            cannedArgs = emptyList(),
            argRange = null,
            argTypeCheck = ConstructedFunctionType.noArgTypeCheck,
        )

    /**
     * These initializers read the private type fields above, so the type fields must stay declared
     * before them in this object.
     */
    val getOrElse = BuiltinValue(::getOrElseImpl, getOrElseType)
    val getOrFail = BuiltinValue(::getOrFailImpl, getOrFailType)
    val isPresent = BuiltinValue(::isPresentImpl, isPresentType)

    // Signature: getOrElse(transformer: T): T
    private fun getOrElseImpl(args: List<Value>): Value {
        // The receiver is always at index 0, and a non-option receiver is reported with its actual
        // type.
        val option = args[0] as? OptionValue
            ?: throw ArgumentRuntimeErrorException("getOrElse", listOf(args[0].type))
        val altValue = args[1]

        // The alternative is checked at run time against the option's parameter type, so a
        // mismatched value raises an argument error instead of being returned.
        if (!option.param.acceptsValue(altValue)) {
            throw ArgumentRuntimeErrorException("getOrElse", listOf(altValue.type))
        }

        // A null value means empty. An empty option with alternative 5 yields 5, while a present 3
        // yields 3 and ignores the alternative.
        return option.value ?: altValue
    }

    // Signature: getOrFail(): T
    private fun getOrFailImpl(args: List<Value>): Value {
        // single() throws if the argument list does not hold exactly one value, so no argument can
        // follow the receiver.
        val option = args.single() as? OptionValue
            ?: throw ArgumentRuntimeErrorException("getOrFail", listOf(args[0].type))
        // An empty option raises the shared EmptyOptionRuntimeErrorException object.
        return option.value ?: throw EmptyOptionRuntimeErrorException
    }

    // Signature: isPresent(): Boolean
    private fun isPresentImpl(args: List<Value>): Value {
        val option = args.single() as? OptionValue
            ?: throw ArgumentRuntimeErrorException("isPresent", listOf(args[0].type))
        // The result is true exactly when the option holds a non-null value.
        return BooleanValue(option.value != null)
    }
}
