/*
 * Wraps a host-side function as a script-callable value with a declared type; the secondary
 * constructors adapt shorter function shapes to the full three-argument form.
 */
package com.valrenia.dpl.lang.runtime

import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.builtins.RuntimeDelegate

class BuiltinValue(
    val apply: (
        RuntimeDelegate,
        positionalArguments: List<Value>,
        typeArguments: List<Type>,
    ) -> Value,
    override val type: Type,
) : Value() {
    /**
     * Returns the same instance rather than a copy; both properties are read-only.
     */
    override fun storageCopy(): BuiltinValue = this

    /**
     * Drops the delegate and type arguments, passing only the positional values on.
     */
    constructor(
        apply: (positionalArguments: List<Value>) -> Value,
        type: Type,
    ) : this(
        {
                _,
                values,
                _,
            ->
            apply(values)
        },
        type,
    )

    constructor(
        apply: (
            positionalArguments: List<Value>,
            typeArguments: List<Type>,
        ) -> Value,
        type: Type,
    ) : this(
        { _, values, typeArguments ->
            apply(values, typeArguments)
        },
        type,
    )
}
