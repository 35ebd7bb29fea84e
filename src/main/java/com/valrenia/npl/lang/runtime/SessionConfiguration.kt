/*
 * Session settings; AMQP defaults off, and cache entries default to 500.
 */
package com.valrenia.npl.lang.runtime

public data class SessionConfiguration(
    val stateReadCacheMaxEntries: Long = 500,
    val amqpIsEnabled: Boolean = false
)
