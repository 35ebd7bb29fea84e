/*
 * Recursively gathers the distinct protocol references held in a value and in all values nested
 * inside it.
 */
package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.Value

internal fun containingProtocolReferences(value: Value): Set<ProtocolReferenceValue> =
    if (value is ProtocolReferenceValue) {
        // A reference is returned alone, without searching inside it.
        setOf(value)
    } else {
        value.valuesInside().flatMap { containingProtocolReferences(it) }.toSet()
    }
