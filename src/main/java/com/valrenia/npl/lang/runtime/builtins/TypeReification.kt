/*
 * Casts runtime values or resolved types to an expected Kotlin subtype, turning a mismatch into an
 * ArgumentRuntimeErrorException carrying the call name and the actual resolved type.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.Type
import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.ArgumentRuntimeErrorException

inline fun <reified T : Value> checkType(name: String, value: Value): T {
    return value as? T ?: throw ArgumentRuntimeErrorException(name, listOf(value.type.resolved))
}

/**
 * Casts the resolved form of the reference, not the reference itself.
 */
inline fun <reified T : Type> checkType(name: String, type: TypeInstanceRef): T {
    return type.resolved as? T ?: throw ArgumentRuntimeErrorException(name, listOf(type.resolved))
}
