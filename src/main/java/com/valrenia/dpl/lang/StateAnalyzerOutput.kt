/*
 * Analysis result: a transition table keyed by two strings, an initial state and several state
 * sets.
 */
package com.valrenia.dpl.lang

import com.google.common.collect.Table

data class StateAnalyzerOutput(
    val transitionTable: Table<String, String, Transition>,
    val initialState: String,
    val finalStates: Set<String>,
    val unreachableStates: Set<String>,
    val effectivelyFinal: Set<String>,
)
