package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.contrib.NativeImplWithoutRuntimePlugin
import com.valrenia.npl.lang.MetaTypeRef
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.TypeRef
import com.valrenia.npl.lang.runtime.NativeImpl
import com.valrenia.npl.lang.runtime.NativeImplWithoutRuntime
import org.slf4j.Marker
import org.slf4j.MarkerFactory

object Builtins {
    /**
     * One shared marker, so log output from NPL code can be filtered apart from runtime logging.
     */
    val logMarker: Marker = MarkerFactory.getMarker("NPL")

    /**
     * Built once when Builtins is first used. Later groups win on duplicate names, so the order of
     * this chain decides which implementation a shared name maps to.
     */
    private val stdlibFunctions = LogBuiltins.stdlibFunctions +
        CreatorMethods.stdlibFunctions +
        NumberMethods.stdlibFunctions +
        BooleanMethods.stdlibFunctions +
        MapMethods.getStdlibFunctions() +
        DateTimeMethods.stdlibFunctions +
        DurationMethods.stdlibFunctions +
        PeriodMethods.stdlibFunctions +
        SymbolMethods.stdlibFunctions +
        TestMethods.stdlibFunctions +
        TextMethods.stdlibFunctions +
        BlobMethods.stdlibFunctions +
        ListSetMethods.stdlibFunctions +
        Methods.stdlibFunctions +
        LocalDateMethods.stdlibFunctions +
        OptionalMethods.stdlibFunctions +
        PartyMethods.stdlibFunctions +
        ProtocolMethods.stdlibFunctions

    /**
     * Data structure containing basic information on a built-in type.
     *
     * @param typeRef The type reference that represents this type in the runtime.
     * @param isDeprecated Flag to check if the type is deprecated.
     * @param isExperimental Flag to check if the type is experimental.
     * @param deprecatedMessage The message to display when the type is deprecated.
     * @param experimentalMessage The message to display when the type is experimental.
     */
    data class BuiltinType(
        val typeRef: MetaTypeRef,
        val isDeprecated: Boolean = false,
        val isExperimental: Boolean = false,
        val deprecatedMessage: String? = null,
        val experimentalMessage: String? = null,
    )

    /**
     * Data structure containing basic information on targets for defined annotations in NPL.
     * @param description The human-readable description of the target.
     */
    sealed class AnnotationTarget(val description: String) {
        /** Target for protocols. */
        object Protocol : AnnotationTarget("protocol")

        /** Target for notifications. */
        object Notification : AnnotationTarget("notification")

        /** Target for protocol actions. */
        object ProtocolAction : AnnotationTarget("protocol action")

        /** Target for protocol functions. */
        object ProtocolFunction : AnnotationTarget("protocol function")

        /** Target for top-level functions. */
        object TopLevelFunction : AnnotationTarget("top-level function")

        /** Target for top-level symbols. */
        object TopLevelSymbol : AnnotationTarget("top-level symbol")

        /** Target for top-level structs. */
        object TopLevelStruct : AnnotationTarget("top-level struct")

        /** Target for top-level unions. */
        object TopLevelUnion : AnnotationTarget("top-level union")

        /** Target for top-level enums. */
        object TopLevelEnum : AnnotationTarget("top-level enum")

        /** Target for top-level identifiers. */
        object TopLevelIdentifier : AnnotationTarget("top-level identifier")
    }

    /**
     * Enum class containing all defined annotations in NPL.
     */
    @Suppress("IgnoredUnusedEnumConstantArguments")
    enum class DefinedAnnotation(vararg val annotationTargets: AnnotationTarget) {
        /**
         * Each constant lists the only declaration kinds it may annotate; the constant name is the
         * annotation name as written in NPL, hence the lower-case names.
         */
        auditable(AnnotationTarget.Protocol),
        /**
         * Allowed on both a whole protocol and a single action.
         */
        api(AnnotationTarget.ProtocolAction, AnnotationTarget.Protocol),
        test(AnnotationTarget.TopLevelFunction),
        /**
         * Only top-level declarations are allowed, unlike api or auditable, which apply to
         * protocols.
         */
        deprecated(
            AnnotationTarget.TopLevelFunction,
            AnnotationTarget.TopLevelSymbol,
            AnnotationTarget.TopLevelStruct,
            AnnotationTarget.TopLevelUnion,
            AnnotationTarget.TopLevelEnum,
            AnnotationTarget.TopLevelIdentifier,
        ),
        /**
         * Allowed on notifications as well as actions, the only annotation here that accepts
         * Notification.
         */
        multinode(AnnotationTarget.Notification, AnnotationTarget.ProtocolAction),
        /**
         * Same targets as deprecated, so a declaration kind that one accepts the other accepts
         * too.
         */
        experimental(
            AnnotationTarget.TopLevelFunction,
            AnnotationTarget.TopLevelSymbol,
            AnnotationTarget.TopLevelStruct,
            AnnotationTarget.TopLevelUnion,
            AnnotationTarget.TopLevelEnum,
            AnnotationTarget.TopLevelIdentifier,
        ),
    }

    // Map of (top-level) builtin types.
    val builtinTypes: Map<String, BuiltinType> =
        mapOf(
            "Unit" to BuiltinType(TypeRef.unit),
            "Text" to BuiltinType(TypeRef.text),
            "Number" to BuiltinType(TypeRef.number),
            "Boolean" to BuiltinType(TypeRef.boolean),
            "DateTime" to BuiltinType(TypeRef.dateTime),
            "LocalDate" to BuiltinType(TypeRef.localDate),
            "Blob" to BuiltinType(TypeRef.blob),
            "List" to BuiltinType(TypeRef.list),
            "Set" to BuiltinType(TypeRef.set),
            "Collection" to BuiltinType(TypeRef.collection),
            "Map" to BuiltinType(TypeRef.map),
            "Symbol" to BuiltinType(TypeRef.symbol),
            "Period" to BuiltinType(TypeRef.period),
            "Duration" to BuiltinType(TypeRef.duration),
            "Test" to BuiltinType(TypeRef.test),
            "Party" to BuiltinType(TypeRef.party),
        )

    // Names of the standard library types.
    val stdlibTypes =
        listOf(
            "Optional",
            "Some",
            "None",
            "Pair",
            "IndexedElement",
            "NotifyResult",
            "NotifySuccess",
            "NotifyFailure",
            "Temporal",
            "DayOfWeek",
            "ZoneId",
        )

    // Standard library functions together with the plugin-registered ones, keyed by parsed ProtoId.
    fun getFunctions(): Map<ProtoId, NativeImpl> {
        // The result is rebuilt on each call and not cached, so callers holding an earlier map
        // miss later plugin registrations.
        val registry = NativeImplWithoutRuntimePlugin.registry
        // Plugin entries carry no runtime and are adapted to NativeImpl here so both sources share
        // one value type. The registry is read again on every call, so later registrations show up
        // in the next result.
        val converted = registry.mapValues { it.value.toNativeImpl() }
        // Map plus keeps the right-hand value on equal keys, so a plugin function registered under
        // a stdlib name replaces the builtin implementation.
        val functions = stdlibFunctions + converted

        // Keys are parsed only here, so a string key that ProtoId.parse rejects fails every call,
        // not at registration. Two strings that parse to the same ProtoId keep only the later
        // entry.
        return functions.entries.associate { (k, v) -> ProtoId.parse(k) to v }
    }
}
