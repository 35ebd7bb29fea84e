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

    fun get(label: String): Long = counts[label] ?: 0L
}

val cacheEvictionsMetric = LabelledCounter("cache_evictions")
