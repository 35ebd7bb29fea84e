/*
 * Stand-in for the platform's metrics: counters kept in memory, by label.
 */
package com.valrenia.platform.monitoring

import java.util.concurrent.ConcurrentHashMap

class LabelledCounter(val name: String) {
    private val counts = ConcurrentHashMap<String, Long>()

    fun inc(label: String) {
        counts.merge(label, 1L, Long::plus)
    }
}

val cacheEvictionsMetric = LabelledCounter("cache_evictions")
