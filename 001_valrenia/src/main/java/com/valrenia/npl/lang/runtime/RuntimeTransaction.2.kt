package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.TextValue
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

internal fun createObservers(observers: Map<String, PartyValue>): MapValue {
    // Copies into a LinkedHashMap so the observers keep their original insertion order under text
    // keys.
    return MapValue(LinkedHashMap(observers.mapKeys { TextValue(it.key) }))
}
