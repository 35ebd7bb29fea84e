/*
 * Implements the runtime side of the language's built-in constructor functions for date-times,
 * local dates, durations, periods, amounts, optionals, blobs, parties, lists, sets and maps.
 * stdlibFunctions maps each library path to a NativeImpl that wraps one of the private
 * implementations below. Each implementation checks the runtime class of its arguments and throws
 * ArgumentRuntimeErrorException carrying the offending resolved type on a mismatch, then builds
 * its result, mostly through Creator. The duration and period builders share two generic helpers
 * that do the argument check and differ only in the conversion lambda. Functions that need the
 * current time, closure invocation or prototype loading get a RuntimeDelegate.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.Creator
import com.valrenia.npl.lang.DateTimeValue
import com.valrenia.npl.lang.DurationValue
import com.valrenia.npl.lang.FunctionValue
import com.valrenia.npl.lang.ListValue
import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.PeriodValue
import com.valrenia.npl.lang.PrototypeLoader
import com.valrenia.npl.lang.StructValue
import com.valrenia.npl.lang.SymbolType
import com.valrenia.npl.lang.SymbolValue
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.TypeInstanceRef
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.npl.lang.runtime.InvalidIntegerRuntimeErrorException
import com.valrenia.npl.lang.runtime.Native
import com.valrenia.npl.lang.runtime.NativeImpl
import com.valrenia.npl.lang.runtime.RuntimeDelegate
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.Period
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.ZonedDateTime

object CreatorMethods {
    /**
     * Shared with other code as a constant path; the same string is used as the key in
     * stdlibFunctions.
     */
    const val amountOf = "/lang/core/amountOf"
    const val listOf = "/lang/collection/listOf"
    /**
     * Entries built with Native.withRuntime point to implementations that take the RuntimeDelegate
     * as their first parameter. The others take the argument list, and some also take the type
     * arguments.
     */
    val stdlibFunctions: Map<String, NativeImpl> = mapOf(
        "/lang/datetime/dateTimeOf" to Native.create(::dateTimeOfImpl),
        "/lang/datetime/localDateOf" to Native.create(::localDateOfImpl),
        amountOf to Native.create(::amountOfImpl),
        "/lang/core/optionalOf" to Native.withRuntime(::optionalOfImpl),
        "/lang/core/blobOf" to Native.create(::blobOfImpl),
        "/lang/core/partyOf" to Native.create(::partyOfImpl),
        "/lang/datetime/days" to Native.create(::daysImpl),
        "/lang/datetime/hours" to Native.create(::hoursImpl),
        "/lang/datetime/minutes" to Native.create(::minutesImpl),
        "/lang/datetime/millis" to Native.create(::millisImpl),
        "/lang/datetime/months" to Native.create(::monthsImpl),
        "/lang/datetime/now" to Native.withRuntime(::nowImpl),
        "/lang/datetime/seconds" to Native.create(::secondsImpl),
        "/lang/datetime/weeks" to Native.create(::weeksImpl),
        "/lang/datetime/years" to Native.create(::yearsImpl),
        listOf to Native.create(::listOfImpl),
        "/lang/collection/setOf" to Native.create(::setOfImpl),
        "/lang/collection/mapOf" to Native.create(::mapOfImpl),
        "/lang/collection/listOfSize" to Native.withRuntime(::listOfSizeImpl),
        "/lang/collection/filledList" to Native.create(::filledListImpl),
    )

    private fun nowImpl(runtime: RuntimeDelegate, args: List<Value>): Value {
        // Takes no arguments; any argument makes check throw IllegalStateException.
        check(args.isEmpty())
        // The runtime's clock value is pinned to UTC, so the result never depends on the host's
        // default zone.
        return runtime.runtimeTime.atZone(ZoneOffset.UTC).let { DateTimeValue(it) }
    }

    private fun blobOfImpl(args: List<Value>): Value {
        // single() throws if there are zero arguments or more than one, before the type check
        // runs.
        val text = args.single().let {
            it as? TextValue ?: throw ArgumentRuntimeErrorException("blobOf", listOf(it.type.resolved))
        }
        return Creator.createBlob(text.value)
    }

    private fun dateTimeOfImpl(args: List<Value>): Value {
        // intValueExact throws ArithmeticException when the number has no exact Int value; that
        // exception propagates unchanged.
        fun dateTimeOfArg(args: List<Value>, offset: Int): Int {
            val arg = args[offset]
            return (arg as? NumberValue ?: throw ArgumentRuntimeErrorException("dateTimeOf", listOf(arg.type.resolved)))
                .value.intValueExact()
        }
        val year = dateTimeOfArg(args, 0)
        val month = dateTimeOfArg(args, 1)
        val day = dateTimeOfArg(args, 2)
        val hour = dateTimeOfArg(args, 3)
        val minutes = dateTimeOfArg(args, 4)
        val zoneArg = args[5]
        val zone = (zoneArg as? TextValue ?: throw ArgumentRuntimeErrorException("dateTimeOf", listOf(zoneArg.type.resolved)))
            .value
        // Seconds and nanoseconds are always zero. Out-of-range fields such as month 13 make
        // LocalDateTime.of throw DateTimeException, and an unknown zone id makes ZoneId.of throw.
        // A local time inside a daylight-saving gap is moved forward by the length of the gap.
        val dateTime = ZonedDateTime.of(
            LocalDateTime.of(year, month, day, hour, minutes),
            ZoneId.of(zone),
        )
        return Creator.createDateTime(dateTime)
    }

    private fun localDateOfImpl(args: List<Value>): Value {
        fun localDateOfArg(args: List<Value>, offset: Int): Int {
            val arg = args[offset]
            return (arg as? NumberValue ?: throw ArgumentRuntimeErrorException("localDateTimeOf", listOf(arg.type.resolved)))
                .value.intValueExact()
        }
        val year = localDateOfArg(args, 0)
        val month = localDateOfArg(args, 1)
        val day = localDateOfArg(args, 2)
        // Rejects impossible dates with DateTimeException; for example, day 31 with month 4 fails.
        val localDate = LocalDate.of(year, month, day)
        return Creator.createLocalDate(localDate)
    }

    /**
     * Converts the number exactly through the unit lambda. For example, hours(2) gives a two-hour
     * Duration. A value that does not fit a Long, or that overflows the unit conversion, throws
     * ArithmeticException.
     */
    private fun durationImpl(args: List<Value>, fn: (NumberValue) -> Duration): DurationValue {
        val value = args.single().let {
            it as? NumberValue ?: throw ArgumentRuntimeErrorException("", listOf(it.type.resolved))
        }
        val duration = fn(value)
        return DurationValue(duration)
    }

    private fun hoursImpl(args: List<Value>): DurationValue {
        return durationImpl(args) { d -> Duration.ofHours(d.value.longValueExact()) }
    }

    private fun listOfImpl(args: List<Value>): ListValue {
        // Returns the very ListValue it was given, without copying it.
        return args.single().let {
            it as? ListValue ?: throw ArgumentRuntimeErrorException("values", listOf(it.type.resolved))
        }
    }

    private fun mapOfImpl(args: List<Value>, typeArgs: List<TypeInstanceRef>): Value {
        // The two type arguments are the key type and the value type, in that order.
        check(typeArgs.size == 2) { "Expected 2 type arguments" }
        val (keyType, valueType) = typeArgs
        val pairs = args.single()
            .let { it as? ListValue ?: throw ArgumentRuntimeErrorException("pairs", listOf(it.type.resolved)) }
            .value
            .associate {
                // Each list item must be a pair-shaped struct with slots named first and second;
                // getValue throws if either slot is missing. With a repeated key, the later pair
                // wins but keeps the key's first position: [(a,1),(b,2),(a,3)] gives {a=3, b=2}.
                val item = it as StructValue
                item.slots.getValue("first") to item.slots.getValue("second")
            }
        // The LinkedHashMap keeps the insertion order of the source list in the resulting map.
        return Creator.createMap(LinkedHashMap(pairs), keyType, valueType)
    }

    private fun partyOfImpl(args: List<Value>): Value {
        check(args.size == 1) { "partyOf: at least 1 argument expected, ${args.size} received." }
        val claimsArg = args[0]
        val claimsValue = claimsArg as? MapValue
            ?: throw ArgumentRuntimeErrorException("claims", listOf(claimsArg.type.resolved))
        // PartyMethods turns the claims map into the party's claims or raises an error tagged with
        // the name claims.
        val claims = PartyMethods.toClaimsOrError("claims", claimsValue)
        return PartyValue(claims)
    }

    private fun filledListImpl(args: List<Value>, typeArgs: List<TypeInstanceRef>): Value {
        val sizeArg = args[0]
        val count = sizeArg as? NumberValue
            ?: throw ArgumentRuntimeErrorException("filledList", listOf(sizeArg.type.resolved))
        // The single type argument is the element type of the list.
        val type = typeArgs.single()
        val fill = args[1]

        // The same fill value is placed at every index, so no copies are made. A count of 3 with
        // fill x gives [x, x, x]. A negative count makes List throw IllegalArgumentException.
        return Creator.createList(List(count.value.intValueExact()) { fill }, type)
    }

    private fun listOfSizeImpl(runtime: RuntimeDelegate, args: List<Value>): Value {
        val sizeArg = args[0]
        val size = sizeArg as? NumberValue
            ?: throw ArgumentRuntimeErrorException("listOfSize", listOf(sizeArg.type.resolved))
        val fnArg = args[1]
        val function = fnArg as? FunctionValue
            ?: throw ArgumentRuntimeErrorException("listOfSize", listOf(fnArg.type.resolved))
        // Unlike the other builders, this one turns a non-Int size into the language's own
        // InvalidIntegerRuntimeErrorException rather than a raw ArithmeticException.
        val sizeInt = try {
            size.value.intValueExact()
        } catch (e: ArithmeticException) {
            throw InvalidIntegerRuntimeErrorException(size)
        }
        val results = mutableListOf<Value>()
        // Invokes the function once per index, in ascending order, so a size of 3 yields [f(0),
        // f(1), f(2)]. A size of zero or less runs nothing and yields an empty list.
        repeat(sizeInt) {
            results.add(runtime.runInvoke(function, listOf(NumberValue(it))))
        }
        return Creator.createList(results)
    }

    private fun amountOfImpl(args: List<Value>, typeArgs: List<TypeInstanceRef>): Value {
        val value = args.single().let {
            it as? NumberValue ?: throw ArgumentRuntimeErrorException("amountOf", listOf(it.type.resolved))
        }.value
        // The type argument must resolve to a SymbolType; its argument() is stored with the number
        // in the resulting SymbolValue.
        val type =
            (typeArgs.single().resolved as? SymbolType) ?: throw ArgumentRuntimeErrorException(
                "amountOf",
                listOf(typeArgs.single().resolved),
            )
        return SymbolValue(NumberValue(value), type.argument())
    }

    private fun setOfImpl(args: List<Value>, typeArgs: List<TypeInstanceRef>): Value {
        val value = args.single().let {
            it as? ListValue ?: throw ArgumentRuntimeErrorException("values", listOf(it.type.resolved))
        }
        val type = typeArgs.single()
        // The list's values are handed over in their existing order, together with the element
        // type argument.
        return Creator.createSet(value.value, type)
    }

    private fun optionalOfImpl(runtime: RuntimeDelegate, args: List<Value>): StructValue {
        // The loader lets Creator load the optional's prototype through the runtime delegate.
        val proto = PrototypeLoader(runtime::runLoadProto)
        // singleOrNull passes the value when there is exactly one argument; with zero arguments,
        // or with several, it passes null.
        return Creator.createOptional(proto, args.singleOrNull())
    }

    private fun minutesImpl(args: List<Value>): DurationValue {
        return durationImpl(args) { d -> Duration.ofMinutes(d.value.longValueExact()) }
    }

    private fun millisImpl(args: List<Value>): DurationValue {
        return durationImpl(args) { d -> Duration.ofMillis(d.value.longValueExact()) }
    }

    private fun secondsImpl(args: List<Value>): DurationValue {
        return durationImpl(args) { d -> Duration.ofSeconds(d.value.longValueExact()) }
    }

    /**
     * The period counterpart of durationImpl. The unit lambdas below use intValueExact, so values
     * must fit an Int.
     */
    private fun periodImpl(args: List<Value>, fn: (NumberValue) -> Period): PeriodValue {
        val value = args.single().let {
            it as? NumberValue ?: throw ArgumentRuntimeErrorException("", listOf(it.type.resolved))
        }
        val period = fn(value)
        return PeriodValue(period)
    }

    private fun daysImpl(args: List<Value>): PeriodValue {
        return periodImpl(args) { d -> Period.ofDays(d.value.intValueExact()) }
    }

    private fun weeksImpl(args: List<Value>): PeriodValue {
        // Period.ofWeeks stores days, so weeks(2) gives a period of 14 days.
        return periodImpl(args) { d -> Period.ofWeeks(d.value.intValueExact()) }
    }

    private fun monthsImpl(args: List<Value>): PeriodValue {
        // Months are not normalized into years: months(14) stays 14 months.
        return periodImpl(args) { d -> Period.ofMonths(d.value.intValueExact()) }
    }

    private fun yearsImpl(args: List<Value>): PeriodValue {
        return periodImpl(args) { d -> Period.ofYears(d.value.intValueExact()) }
    }
}
