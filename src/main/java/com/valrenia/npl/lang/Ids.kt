package com.valrenia.npl.lang

import java.util.UUID

/**
 * Identifies a proto: "/" followed by an optional receiver type and "::", then the package path and name, for
 * example "/lang/core/toText" or "/Party::lang/core/claims".
 */
data class ProtoId(val value: String) {
    override fun toString(): String = value

    companion object {
        fun parse(value: String): ProtoId {
            require(value.startsWith("/") && value.length > 1) { "Invalid proto id '$value'" }
            return ProtoId(value)
        }

        /**
         * The last path segment, which is the declared name of the proto.
         */
        fun simpleName(protoId: ProtoId): String = protoId.value.substringAfterLast('/').substringAfterLast("::")
    }
}

data class ProtocolId(val id: UUID) {
    override fun toString(): String = id.toString()

    companion object {
        fun randomUUID(): ProtocolId = ProtocolId(UUID.randomUUID())
    }
}

data class NotificationId(val id: UUID) {
    override fun toString(): String = id.toString()

    companion object {
        fun randomUUID(): NotificationId = NotificationId(UUID.randomUUID())
    }
}
