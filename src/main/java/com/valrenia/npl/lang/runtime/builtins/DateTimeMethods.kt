/*
 * Implements the native DateTime functions of the language runtime. A map ties each qualified
 * function name to a NativeImpl wrapper. Each implementation checks its positional Value
 * arguments, unwraps the underlying java.time ZonedDateTime, delegates the calendar work to
 * java.time, and wraps the result back into a runtime value such as NumberValue, BooleanValue or
 * DateTimeValue. An argument of the wrong type raises ArgumentRuntimeErrorException, carrying a
 * function name and the argument's resolved type. Shared helpers factor out the check-and-unwrap
 * step for adjusters, arithmetic, comparisons and zone changes, and only the day-of-week lookup
 * needs the runtime delegate.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.Creator
import com.valrenia.npl.lang.DateTimeValue
import com.valrenia.npl.lang.DurationValue
import com.valrenia.npl.lang.EnumProto
import com.valrenia.npl.lang.EnumValue
import com.valrenia.npl.lang.LocalDateValue
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.PeriodValue
import com.valrenia.npl.lang.ProtoRef
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.npl.lang.runtime.Native
import com.valrenia.npl.lang.runtime.NativeImpl
import com.valrenia.npl.lang.runtime.RuntimeDelegate
import com.valrenia.npl.stdlib.PROTO_ID_DAY_OF_WEEK

import java.time.DayOfWeek
import java.time.Duration
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjuster
import java.time.temporal.TemporalAdjusters
import java.time.temporal.TemporalAmount

object DateTimeMethods {
    /**
     * Only dayOfWeek is registered through Native.withRuntime, because it must load an enum
     * prototype; every other entry is a plain function of its argument list.
     */
    val stdlibFunctions: Map<String, NativeImpl> =
        run {
            // The two closures differ only in the ZonedDateTime method they call. Instant keeps
            // the moment and moves the wall clock, so 12:00 at UTC+1 becomes 11:00 in UTC. Local
            // keeps the wall clock and moves the moment, so the same value becomes 12:00 in UTC.
            val withZoneSameInstant = withZoneSame("Instant", ZonedDateTime::withZoneSameInstant)
            val withZoneSameLocal = withZoneSame("Local", ZonedDateTime::withZoneSameLocal)
            mapOf(
                "/DateTime::lang/datetime/day" to Native.create { dayImpl(it) },
                "/DateTime::lang/datetime/dayOfWeek" to Native.withRuntime { runtime, args -> dayOfWeekImpl(runtime, args) },
                "/DateTime::lang/datetime/durationUntil" to Native.create { durationUntilImpl(it) },
                "/DateTime::lang/datetime/firstDayOfMonth" to Native.create { firstDayOfMonthImpl(it) },
                "/DateTime::lang/datetime/firstDayOfYear" to Native.create { firstDayOfYearImpl(it) },
                "/DateTime::lang/datetime/hour" to Native.create { hourImpl(it) },
                "/DateTime::lang/datetime/isAfter" to Native.create { isAfterImpl(it) },
                "/DateTime::lang/datetime/isBefore" to Native.create { isBeforeImpl(it) },
                "/DateTime::lang/datetime/isBetween" to Native.create { isBetweenImpl(it) },
                "/DateTime::lang/datetime/lastDayOfMonth" to Native.create { lastDayOfMonthImpl(it) },
                "/DateTime::lang/datetime/lastDayOfYear" to Native.create { lastDayOfYearImpl(it) },
                "/DateTime::lang/datetime/minus" to Native.create { minusImpl(it) },
                "/DateTime::lang/datetime/minute" to Native.create { minuteImpl(it) },
                "/DateTime::lang/datetime/month" to Native.create { monthImpl(it) },
                "/DateTime::lang/datetime/nano" to Native.create { nanoImpl(it) },
                "/DateTime::lang/datetime/plus" to Native.create { plusImpl(it) },
                "/DateTime::lang/datetime/second" to Native.create { secondImpl(it) },
                "/DateTime::lang/datetime/toLocalDate" to Native.create { toLocalDateImpl(it) },
                "/DateTime::lang/datetime/startOfDay" to Native.create { startOfDayImpl(it) },
                "/DateTime::lang/datetime/year" to Native.create { yearImpl(it) },
                "/DateTime::lang/datetime/zoneId" to Native.create { zoneIdImpl(it) },
                "/DateTime::lang/datetime/withZoneSameInstant" to Native.create { withZoneSameInstant(it) },
                "/DateTime::lang/datetime/withZoneSameLocal" to Native.create { withZoneSameLocal(it) },
            )
        }

    /**
     * The offset may be a Duration or a Period. A Duration adds exact elapsed time, while a Period
     * adds calendar units to the local date-time, so across a daylight-saving change one day keeps
     * the clock time but twenty-four hours may not.
     */
    private fun plusImpl(args: List<Value>): DateTimeValue = changeImpl(args) { dt, offset -> dt.plus(offset) }

    private fun minusImpl(args: List<Value>): DateTimeValue = changeImpl(args) { dt, offset -> dt.minus(offset) }

    /**
     * ZonedDateTime.with changes only the date fields and keeps the time of day and zone. For
     * example, a value on the 15th at 10:30 becomes the 1st at 10:30 under firstDayOfMonth.
     */
    private fun adjusterImpl(
        name: String,
        args: List<Value>,
        adjuster: TemporalAdjuster,
    ): DateTimeValue {
        val dateTime =
            args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type.resolved))
        val result = dateTime.value.with(adjuster)
        return DateTimeValue(result)
    }

    private fun firstDayOfYearImpl(args: List<Value>): DateTimeValue =
        adjusterImpl("firstDayOfYear", args, TemporalAdjusters.firstDayOfYear())

    private fun lastDayOfYearImpl(args: List<Value>): DateTimeValue =
        adjusterImpl("lastDayOfYear", args, TemporalAdjusters.lastDayOfYear())

    private fun firstDayOfMonthImpl(args: List<Value>): DateTimeValue =
        adjusterImpl("firstDayOfMonth", args, TemporalAdjusters.firstDayOfMonth())

    private fun lastDayOfMonthImpl(args: List<Value>): DateTimeValue =
        adjusterImpl("lastDayOfMonth", args, TemporalAdjusters.lastDayOfMonth())

    /**
     * Going through LocalDate.atStartOfDay with the value's own zone means that, where midnight
     * falls in a daylight-saving gap, the result is the first valid time of that day.
     * withEarlierOffsetAtOverlap then picks the earlier offset if the start of day is ambiguous.
     */
    private fun startOfDayImpl(args: List<Value>): DateTimeValue {
        val name = "startOfDay"
        val dateTime =
            args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type.resolved))
        val result =
            dateTime.value
                .toLocalDate()
                .atStartOfDay(dateTime.value.zone)
                .withEarlierOffsetAtOverlap()
        return DateTimeValue(result)
    }

    /**
     * until with MILLIS counts whole milliseconds, so any sub-millisecond remainder is dropped.
     * For example, 1,999,999 ns apart gives 1 ms. The result is negative when the second argument
     * is earlier than the first.
     */
    private fun durationUntilImpl(args: List<Value>): DurationValue {
        val name = "durationUntil"
        val dateTime1 =
            args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type.resolved))
        val dateTime2 =
            args[1] as? DateTimeValue ?: throw ArgumentRuntimeErrorException(name, listOf(args[1].type.resolved))

        val duration = Duration.ofMillis(dateTime1.value.until(dateTime2.value, ChronoUnit.MILLIS))
        return DurationValue(duration)
    }

    /**
     * Both Duration and Period are TemporalAmount, which lets plus and minus share this check and
     * pass either kind to the same apply function.
     */
    private fun changeImpl(
        args: List<Value>,
        apply: (ZonedDateTime, TemporalAmount) -> ZonedDateTime,
    ): DateTimeValue {
        val name = "?"
        val dateTime = args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type.resolved))
        val amount =
            when (val arg = args[1]) {
                is DurationValue -> arg.value
                is PeriodValue -> arg.value
                else -> throw ArgumentRuntimeErrorException("add/subtract", listOf(args[1].type.resolved))
            }
        return DateTimeValue(apply(dateTime.value, amount))
    }

    /**
     * ZonedDateTime isBefore and isAfter compare instants, so values in different zones that
     * denote the same moment count as equal. The inclusive form therefore returns true for equal
     * instants.
     */
    private fun isAfterImpl(list: List<Value>) =
        dateTimeComparison("isAfter", list) { dates, inclusive ->
            val (a, b) = dates
            if (inclusive) !a.isBefore(b) else a.isAfter(b)
        }

    private fun isBeforeImpl(list: List<Value>) =
        dateTimeComparison("isBefore", list) { dates, inclusive ->
            val (a, b) = dates
            if (inclusive) !a.isAfter(b) else a.isBefore(b)
        }

    /**
     * The first date is tested against the range from the second to the third. If the second is
     * later than the third, no date can satisfy both checks, and the result is false in either
     * mode.
     */
    private fun isBetweenImpl(list: List<Value>) =
        dateTimeComparison("isBetween", list) { dates, inclusive ->
            val (a, b, c) = dates
            if (inclusive) {
                !a.isBefore(b) && !a.isAfter(c)
            } else {
                a.isAfter(b) && a.isBefore(c)
            }
        }

    /**
     * All arguments except the last must be DateTime values, and the last must be the Boolean
     * inclusive flag. Callers destructure two or three dates from the list, so it must hold that
     * many before the flag.
     */
    private fun dateTimeComparison(
        name: String,
        list: List<Value>,
        apply: (List<ZonedDateTime>, Boolean) -> Boolean,
    ): Value {
        val dates =
            list.dropLast(1).map { v ->
                (v as? DateTimeValue ?: throw ArgumentRuntimeErrorException(name, listOf(v.type.resolved))).value
            }
        val inclusive =
            list.last().let { v ->
                (v as? BooleanValue ?: throw ArgumentRuntimeErrorException(name, listOf(v.type.resolved))).value
            }
        return BooleanValue(apply(dates, inclusive))
    }

    /**
     * This and the following field readers take their numbers from the local date-time in the
     * value's own zone, not in UTC. Here nano is the fraction of the second, from 0 to
     * 999,999,999.
     */
    private fun nanoImpl(args: List<Value>): Value {
        val name = "nano"
        val dateTime =
            args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type.resolved))
        return NumberValue(dateTime.value.nano)
    }

    private fun secondImpl(args: List<Value>): Value {
        val name = "second"
        val dateTime =
            args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type.resolved))
        return NumberValue(dateTime.value.second)
    }

    /**
     * The time and zone are discarded, leaving the calendar date as seen in the value's own zone,
     * which may differ from the date in UTC.
     */
    private fun toLocalDateImpl(args: List<Value>): Value {
        val name = "toLocalDate"
        val dateTime =
            args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type.resolved))
        return LocalDateValue(dateTime.value.toLocalDate())
    }

    private fun minuteImpl(args: List<Value>): Value {
        val name = "minute"
        val dateTime =
            args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type.resolved))
        return NumberValue(dateTime.value.minute)
    }

    private fun hourImpl(args: List<Value>): Value {
        val name = "hour"
        val dateTime =
            args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type.resolved))
        return NumberValue(dateTime.value.hour)
    }

    /**
     * Returns the day of the month, from 1 to 31, not the day of the year.
     */
    private fun dayImpl(args: List<Value>): Value {
        val name = "day"
        val dateTime =
            args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type.resolved))
        return NumberValue(dateTime.value.dayOfMonth)
    }

    /**
     * Loads the day-of-week enum prototype on every call and casts it to EnumProto. The variant
     * name comes from the java DayOfWeek constant, for example MONDAY becomes "monday" and then
     * "Monday", so the enum's variants must be spelled in that form.
     */
    internal fun dayOfWeekEnum(
        runtime: RuntimeDelegate,
        dayOfWeek: DayOfWeek,
    ): EnumValue =
        runtime
            .runLoadProto<EnumProto>(ProtoRef(PROTO_ID_DAY_OF_WEEK))
            .let { Creator.createEnum(it, dayOfWeek.name.lowercase().capitalize()) }

    private fun dayOfWeekImpl(
        runtime: RuntimeDelegate,
        args: List<Value>,
    ): Value {
        val name = "dayOfWeek"
        val dateTime =
            args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type.resolved))
        return dayOfWeekEnum(runtime, dateTime.value.dayOfWeek)
    }

    /**
     * Month numbers run from 1 to 12, not from 0.
     */
    private fun monthImpl(args: List<Value>): Value {
        val name = "month"
        val dateTime =
            args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type.resolved))
        return NumberValue(dateTime.value.monthValue)
    }

    private fun yearImpl(args: List<Value>): Value {
        val name = "year"
        val dateTime =
            args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type.resolved))
        return NumberValue(dateTime.value.year)
    }

    /**
     * For a region zone this yields a name such as "Europe/Zurich", and for a fixed offset a form
     * such as "+02:00" or "Z".
     */
    private fun zoneIdImpl(args: List<Value>): Value {
        val name = "zoneId"
        val dateTime =
            args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type.resolved))
        return TextValue(dateTime.value.zone.id)
    }

    /**
     * Builds the function once per intent, and the intent also completes the error name. The
     * second argument is parsed with ZoneId.of, which throws a DateTimeException for an unknown or
     * malformed zone text instead of an ArgumentRuntimeErrorException.
     */
    private fun withZoneSame(
        intent: String,
        same: ZonedDateTime.(ZoneId) -> ZonedDateTime,
    ): (List<Value>) -> DateTimeValue =
        { args ->
            val name = "withZoneSame$intent"
            val dateTime =
                args[0] as? DateTimeValue
                    ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type.resolved))
            val zoneString =
                args[1] as? TextValue
                    ?: throw ArgumentRuntimeErrorException(name, listOf(args[1].type.resolved))
            val zoneId = ZoneId.of(zoneString.value)
            Creator.createDateTime(dateTime.value.same(zoneId))
        }
}
