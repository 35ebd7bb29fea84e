/*
 * Builds a runtime exception for stopped evaluation whose message is the stop location, then one
 * "at" line per stack trace entry, separated by the platform line separator.
 */
package com.valrenia.npl.lang

class EvaluationStoppedException(
    location: Location,
    stackTrace: List<Location>,
) : RuntimeException(message(location, stackTrace)) {
    companion object {
        private fun formatError(location: Location): String = "Stopped at ($location)"

        private fun formatTraceEntry(at: Location): String = "at $at"

        private fun message(
            location: Location,
            stackTrace: List<Location>,
        ): String {
            val initial = formatError(location)
            val trace = stackTrace.joinToString(System.lineSeparator()) { formatTraceEntry(it) }
            // An empty stack trace still leaves a trailing line separator after the first line.
            return "$initial${System.lineSeparator()}${trace}"
        }
    }
}
