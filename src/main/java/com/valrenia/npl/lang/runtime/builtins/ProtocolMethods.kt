/*
 * Native implementations of standard-library functions that inspect a protocol instance: its
 * parties, all of its states, its active state, its initial state and its final states. Each
 * function takes a protocol reference as its first argument. getProtocolStateAndType dereferences
 * that reference through the runtime and loads the protocol's type. The function then reads slots
 * of the instance frame ("states", "currentState" and party-valued slots). State names become
 * values of the protocol's derived States enum, and party slot names become keys of its derived
 * PartyId enum.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.Creator
import com.valrenia.npl.lang.EnumProto
import com.valrenia.npl.lang.EnumValue
import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolReferenceValue
import com.valrenia.npl.lang.ProtocolState
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.PrototypeLoader
import com.valrenia.npl.lang.SetValue
import com.valrenia.npl.lang.StateModifier
import com.valrenia.npl.lang.StateValue
import com.valrenia.npl.lang.StatesValue
import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.npl.lang.runtime.Native
import com.valrenia.npl.lang.runtime.NativeImpl
import com.valrenia.npl.lang.runtime.RuntimeDelegate
import com.valrenia.npl.lang.runtime.UnknownTypeRuntimeErrorException

object ProtocolMethods {
    /**
     * Keys are the library function paths; Native.withRuntime wraps each implementation so that it
     * also receives the RuntimeDelegate.
     */
    val stdlibFunctions = mapOf<String, NativeImpl>(
        "/R::lang/core/parties" to Native.withRuntime(::partiesImpl),
        "/R::lang/core/activeState" to Native.withRuntime(::activeStateImpl),
        "/R::lang/core/allStates" to Native.withRuntime(::allStatesImpl),
        "/R::lang/core/initialState" to Native.withRuntime(::initialStateImpl),
        "/R::lang/core/finalStates" to Native.withRuntime(::finalStatesImpl),
    )

    /**
     * Returns a map from PartyId enum values to the PartyValues the protocol holds.
     */
    private fun partiesImpl(runtime: RuntimeDelegate, arguments: List<Value>): MapValue {
        val (protocolState, protocolType) = getProtocolStateAndType(arguments[0], runtime)
        // The PartyId enum is derived from the protocol type; if it cannot be found, an
        // unknown-type error naming the expected derived type is raised.
        val partyIdType = protocolType.derivedEnumType(ProtocolType.DerivedTypeId.PartyId)
            ?: throw UnknownTypeRuntimeErrorException(ProtocolType.DerivedTypeId.PartyId.derivedFrom(protocolType.typeId))

        // Any frame slot whose value is a PartyValue counts as a party, and its slot name becomes
        // the enum key. Collecting into a LinkedHashMap keeps the order in which the slots were
        // iterated.
        return protocolState.value.frame.slots
            .filter { (_, value) -> value is PartyValue }
            .map { (name, value) ->
                Creator.createEnum(EnumProto(partyIdType), name) to value as PartyValue
            }.toMap(LinkedHashMap())
            .let(::MapValue)
    }

    private fun allStatesImpl(runtime: RuntimeDelegate, arguments: List<Value>): SetValue {
        val (protocolState, protocolType) = getProtocolStateAndType(arguments[0], runtime)
        val statesEnumType = getStatesEnumType(protocolType)

        // Expects the frame to hold a StatesValue under "states"; every state name in it is mapped
        // to an enum value of the same name.
        return protocolState.value.frame.slots["states"].let { it as StatesValue }.values
            .map { Creator.createEnum(EnumProto(statesEnumType), it.name) }
            .let { Creator.createSet(it, statesEnumType.typeInstanceRef()) }
    }

    private fun activeStateImpl(runtime: RuntimeDelegate, arguments: List<Value>): StructValue {
        val (protocolState, protocolType) = getProtocolStateAndType(arguments[0], runtime)
        val statesEnumType = getStatesEnumType(protocolType)
        // An empty name in "currentState" means no state is active, so the optional returned below
        // is empty.
        val activeState: EnumValue? = (protocolState.value.frame.slots["currentState"] as StateValue).let {
            when {
                it.name.isEmpty() -> null
                else -> Creator.createEnum(EnumProto(statesEnumType), it.name)
            }
        }
        // The optional is built with a loader backed by runtime::runLoadProto and is typed by the
        // States enum.
        return Creator.createOptional(
            PrototypeLoader(runtime::runLoadProto),
            activeState,
            statesEnumType.typeInstanceRef(),
        )
    }

    private fun initialStateImpl(runtime: RuntimeDelegate, arguments: List<Value>): StructValue {
        val (protocolState, protocolType) = getProtocolStateAndType(arguments[0], runtime)
        val statesEnumType = getStatesEnumType(protocolType)

        // Unnamed states are skipped. singleOrNull gives null both when no state is INITIAL and
        // when two or more are, so either case yields an empty optional.
        val initialState = (protocolState.value.frame.slots["states"] as StatesValue).values.filter {
            it.name.isNotEmpty()
        }.singleOrNull {
            it.modifier == StateModifier.INITIAL
        }?.name?.let {
            Creator.createEnum(EnumProto(statesEnumType), it)
        }

        return Creator.createOptional(
            PrototypeLoader(runtime::runLoadProto),
            initialState,
            statesEnumType.typeInstanceRef(),
        )
    }

    private fun finalStatesImpl(runtime: RuntimeDelegate, arguments: List<Value>): SetValue {
        val (protocolState, protocolType) = getProtocolStateAndType(arguments[0], runtime)
        val statesEnumType = getStatesEnumType(protocolType)

        // Unlike initialStateImpl, this does not skip states with empty names; every FINAL state
        // becomes a set element.
        return (protocolState.value.frame.slots["states"] as StatesValue).values
            .filter {
                it.modifier == StateModifier.FINAL
            }.map {
                Creator.createEnum(EnumProto(statesEnumType), it.name)
            }.let {
                Creator.createSet(it, statesEnumType.typeInstanceRef())
            }
    }

    private fun getProtocolStateAndType(
        protocolReferenceValue: Value,
        runtime: RuntimeDelegate,
    ): Pair<ProtocolState, ProtocolType> {
        // Only a protocol reference is a valid receiver; for any other value, the error reports
        // the resolved type of the argument.
        if (protocolReferenceValue !is ProtocolReferenceValue) {
            throw ArgumentRuntimeErrorException("receiver", listOf(protocolReferenceValue.type.resolved))
        }

        // The protocol's state is dereferenced first because its stored type is what selects the
        // prototype loaded on the next line.
        val protocolState = runtime.dereference(protocolReferenceValue)
        val protocolType = (runtime.runLoadProto(protocolState.value.type) as ProtocolProto)
            .let { it.actualType as ProtocolType }

        return protocolState to protocolType
    }

    /**
     * Shared by the state functions; fails with an unknown-type error when the protocol type has
     * no derived States enum.
     */
    private fun getStatesEnumType(protocolType: ProtocolType) = protocolType
        .derivedEnumType(ProtocolType.DerivedTypeId.States)
        ?: throw UnknownTypeRuntimeErrorException(ProtocolType.DerivedTypeId.States.derivedFrom(protocolType.typeId))
}
