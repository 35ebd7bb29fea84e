/*
 * Accepts a signature when the receiver is a Type and the injected argTypeCheck approves the
 * argument types.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.Type

class ListSetMethodsFoldTypeCreateMethod2(private val argTypeCheck: (List<Type>) -> Boolean) :
    Function2<Type, List<Type>, Boolean> {
    override fun invoke(receiver: Type, args: List<Type>): Boolean {
        return receiver is Type && argTypeCheck(args)
    }
}
