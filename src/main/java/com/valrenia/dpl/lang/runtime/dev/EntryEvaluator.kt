/*
 * Builds a debugger Entry for a named runtime value by resolving the value's type through the
 * actor's session; it is usable wherever a two-argument function is expected.
 */
package com.valrenia.dpl.lang.runtime.dev

import com.valrenia.dpl.lang.AnyType
import com.valrenia.dpl.lang.Entry
import com.valrenia.dpl.lang.ProtoRef
import com.valrenia.dpl.lang.ProtocolReferenceValue
import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.Value

internal class EntryEvaluator(private val actor: DebugActor) : Function2<String, Value, Entry> {

    override fun invoke(name: String, value: Value): Entry {
        // protocol references are resolved through their type name, falling back to AnyType
        val type: Type = (if (value is ProtocolReferenceValue) {
            actor.session.getType(ProtoRef(value.typeName))
        } else {
            actor.session.getType(value.type)
        }) ?: AnyType
        // Only the name and the resolved type come from the input; the remaining arguments are
        // fixed constants.
        return Entry(name, "", type, null, false, false)
    }
}
