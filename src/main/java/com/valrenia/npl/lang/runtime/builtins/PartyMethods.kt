/*
 * Exposes the language's built-in Party operations as native functions, registered in a map keyed
 * by qualified function name. Each implementation takes the argument list with the receiving party
 * first. It checks the argument count and the types, then either compares parties by their claims
 * or turns claims between the runtime's map and set values and the Claims type. Any wrong type is
 * reported as an ArgumentRuntimeErrorException that names the expected role and the actual type.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.SetValue
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.npl.lang.runtime.EmptyPartyClaimsRuntimeErrorException
import com.valrenia.npl.lang.runtime.Native
import com.valrenia.npl.lang.runtime.NativeImpl

object PartyMethods {
    /**
     * Converts a language map of text keys to sets of text into Claims, for example {"role":
     * {"admin","user"}} becomes role to {admin, user}. Any key, set or element of the wrong type
     * throws an error whose message starts with claimsType. Repeated elements collapse in the
     * resulting set.
     */
    internal fun toClaimsOrError(
        claimsType: String,
        claims: MapValue,
    ): Claims {
        return Claims(
            claims.value
                .map { (key, value) ->
                    val claimKey = (key as? TextValue ?: throw ArgumentRuntimeErrorException("$claimsType claim key", listOf(key.type.resolved))).value
                    val setValue = value as? SetValue ?: throw ArgumentRuntimeErrorException("$claimsType claim value set", listOf(value.type.resolved))
                    val claimValues =
                        setValue.value.map { claimValue ->
                            (claimValue as? TextValue ?: throw ArgumentRuntimeErrorException("$claimsType value", listOf(claimValue.type.resolved))).value
                        }.toSet()
                    // Every claim must have at least one value. One empty set anywhere rejects the
                    // whole map, even if the other keys are valid.
                    if (claimValues.isEmpty()) {
                        throw EmptyPartyClaimsRuntimeErrorException()
                    }
                    claimKey to claimValues
                }.toMap(),
        )
    }

    /**
     * Uses Kotlin check, so a wrong count throws IllegalStateException rather than an
     * ArgumentRuntimeErrorException. With the default of 1, callers must pass exactly the receiver
     * plus one argument.
     */
    private fun checkArgCount(
        funName: String,
        actualCount: Int,
        expectedCount: Int = 1,
    ) {
        check(actualCount == expectedCount) {
            "$funName: $expectedCount arguments expected, $actualCount received."
        }
    }

    private fun sameClaimsAsImpl(args: List<Value>): BooleanValue {
        // The receiver at index 0 is not counted, so a valid call has args.size 2 and passes 1.
        val argCountWithoutReceiver = args.size - 1
        checkArgCount("sameClaimsAsImpl", argCountWithoutReceiver)
        val party = args[0] as? PartyValue ?: throw ArgumentRuntimeErrorException("party", listOf(args[0].type.resolved))
        val otherParty = args[1] as? PartyValue ?: throw ArgumentRuntimeErrorException("otherParty", listOf(args[1].type.resolved))
        return BooleanValue(party.sameClaimsAs(otherParty))
    }

    private fun containsClaimsValuesOfImpl(args: List<Value>): BooleanValue {
        val argCountWithoutReceiver = args.size - 1
        checkArgCount("containsClaimsValuesOf", argCountWithoutReceiver)
        val party = args[0] as? PartyValue ?: throw ArgumentRuntimeErrorException("party", listOf(args[0].type.resolved))
        val otherParty = args[1] as? PartyValue ?: throw ArgumentRuntimeErrorException("otherParty", listOf(args[1].type.resolved))
        return BooleanValue(party.containsClaimsValuesOf(otherParty))
    }

    /**
     * Tests the receiving party against claims given as a raw map rather than as another party. An
     * empty claim set fails before the match is attempted.
     */
    private fun isRepresentableByImpl(args: List<Value>): BooleanValue {
        val argCountWithoutReceiver = args.size - 1
        checkArgCount("isRepresentableBy", argCountWithoutReceiver)
        val party = args[0] as? PartyValue ?: throw ArgumentRuntimeErrorException("party", listOf(args[0].type.resolved))
        val otherClaims =
            (args[1] as? MapValue)?.let {
                toClaimsOrError("entityAndAccess", it)
            } ?: throw ArgumentRuntimeErrorException("claims", listOf(args[1].type.resolved))

        // Wraps the converted claim map in a fresh Claims, which is the value passed to matches.
        val otherAllClaims = Claims(otherClaims.value)
        return BooleanValue(party.matches(otherAllClaims))
    }

    /**
     * The direction is the reverse of isRepresentableBy: the argument party is matched against
     * claims taken from the receiver.
     */
    private fun mayRepresentImpl(args: List<Value>): BooleanValue {
        val argCountWithoutReceiver = args.size - 1
        checkArgCount("mayRepresent", argCountWithoutReceiver)

        val thisParty = args[0] as? PartyValue ?: throw ArgumentRuntimeErrorException("party", listOf(args[0].type.resolved))
        val otherParty = args[1] as? PartyValue ?: throw ArgumentRuntimeErrorException("party", listOf(args[1].type.resolved))

        // The result is true when the other party's matcher accepts the receiver's claims, so
        // representation is judged from the other party's side.
        return BooleanValue(otherParty.matches(Claims(thisParty)))
    }

    // it's used in claims function
    private fun claimsToNplMap(claims: Claims): LinkedHashMap<TextValue, SetValue> =
        claims.value.entries.associateTo(LinkedHashMap()) { (claimName, claimValues) ->
            TextValue(claimName) to SetValue(claimValues.mapTo(LinkedHashSet()) { TextValue(it) })
        }

    /**
     * Takes only a receiver, and single throws if the list holds zero values or more than one. It
     * returns the party's claims as a language map, keeping their iteration order through the
     * linked collections.
     */
    private fun claimsImpl(args: List<Value>) =
        (
            args.single() as? PartyValue
                ?: throw ArgumentRuntimeErrorException("party", listOf(args.single().type.resolved))
        )
            .claims.let { MapValue(claimsToNplMap(it)) }

    /**
     * Native names follow "/Type::package/function", and the runtime looks up each Party built-in
     * here by that exact key.
     */
    val stdlibFunctions: Map<String, NativeImpl> =
        mapOf(
            "/Party::lang/core/sameClaimsAs" to Native.create { args -> sameClaimsAsImpl(args) },
            "/Party::lang/core/containsClaimsValuesOf" to Native.create { args -> containsClaimsValuesOfImpl(args) },
            "/Party::lang/core/isRepresentableBy" to Native.create { args -> isRepresentableByImpl(args) },
            "/Party::lang/core/mayRepresent" to Native.create { args -> mayRepresentImpl(args) },
            "/Party::lang/core/claims" to Native.create { args -> claimsImpl(args) },
        )
}
