package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.Value

/**
 * It is represents a return statement in the code being evaluated. Implemented as a Throwable to facilitate cutting
 * off evaluation at the point of return.
 */
data class EvalReturn(
    val value: Value,
) : Throwable()
