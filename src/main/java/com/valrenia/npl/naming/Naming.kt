package com.valrenia.npl.naming

/**
 * Names of the types declared inside other types, such as the actions of a protocol.
 */
object TypeNameUtils {
    fun buildTypeName(parent: String, name: String): String = "$parent/$name"
}

/**
 * Proto ids may carry a tag after '#', such as the version of the source they were compiled from.
 */
object TaggerUtils {
    fun untagged(id: String): String = id.substringBefore('#')
}
