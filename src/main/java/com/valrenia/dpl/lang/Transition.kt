/*
 * Kind of one transition plus its action strings; defaults to NONE with no actions.
 */
package com.valrenia.dpl.lang

data class Transition(
    val type: Type = Type.NONE,
    val actions: List<String> = listOf(),
) {
    enum class Type {
        NONE,
        POTENTIAL,
        DEFINITE,
        INVALID,
    }
}
