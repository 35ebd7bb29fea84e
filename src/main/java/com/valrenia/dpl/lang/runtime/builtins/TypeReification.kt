/*
 * Reified helpers downcast a Value or a Type to the requested subtype, or throw
 * ArgumentRuntimeErrorException naming the builtin.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.ArgumentRuntimeErrorException

inline fun <reified T : Value> checkType(name: String, value: Value): T =
    value as? T ?: throw ArgumentRuntimeErrorException(name, listOf(value.type))

/**
 * Here the error lists the rejected type itself.
 */
inline fun <reified T : Type> checkType(name: String, type: Type): T =
    type as? T ?: throw ArgumentRuntimeErrorException(name, listOf(type))
