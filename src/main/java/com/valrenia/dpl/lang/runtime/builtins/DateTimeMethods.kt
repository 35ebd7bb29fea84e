/*
 * Defines the date-time builtins of the language as BuiltinValue fields, each pairing an
 * implementation function with its FunctionType signature. Every implementation gets its arguments
 * as a list whose first element is the receiver date-time. It unwraps the ZonedDateTime, delegates
 * to java.time and wraps the result as a date-time, duration, boolean, number or text value. The
 * argument types are checked again at run time, and a mismatch throws
 * ArgumentRuntimeErrorException with the offending type. The signature fields sit above the
 * BuiltinValue fields because object properties initialize in textual order, so a signature
 * declared later would still be null when read.
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.AnyType
import com.valrenia.dpl.lang.BooleanType
import com.valrenia.dpl.lang.BooleanValue
import com.valrenia.dpl.lang.ConstructedFunctionType
import com.valrenia.dpl.lang.DateTimeType
import com.valrenia.dpl.lang.DateTimeValue
import com.valrenia.dpl.lang.DurationType
import com.valrenia.dpl.lang.DurationValue
import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.NumberType
import com.valrenia.dpl.lang.NumberValue
import com.valrenia.dpl.lang.PeriodType
import com.valrenia.dpl.lang.PeriodValue
import com.valrenia.dpl.lang.TextType
import com.valrenia.dpl.lang.TextValue
import com.valrenia.dpl.lang.Type
import com.valrenia.dpl.lang.Value
import com.valrenia.dpl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.dpl.lang.runtime.BuiltinValue
import java.time.Duration
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjuster
import java.time.temporal.TemporalAdjusters
import java.time.temporal.TemporalAmount

@Suppress("MaxLineLength")
object DateTimeMethods {
    /**
     * The signature takes the receiver and a target date-time and returns a duration measured from
     * the receiver to the target.
     */
    private val durationUntilType =
        FunctionType(
            "durationUntil",
            listOf("receiver" to DateTimeType, "date" to DateTimeType),
            DurationType,
            true,
        )

    /**
     * The inclusive flag must stay the last parameter, because dateTimeComparison reads the final
     * argument as the flag and every argument before it as a date-time.
     */
    private val isAfterType =
        FunctionType(
            "isAfter",
            listOf("receiver" to DateTimeType, "date" to DateTimeType, "inclusive" to BooleanType),
            BooleanType,
            true,
        )

    private val isBeforeType =
        FunctionType(
            "isBefore",
            listOf("receiver" to DateTimeType, "date" to DateTimeType, "inclusive" to BooleanType),
            BooleanType,
            true,
        )

    /**
     * The order of low and high matters: the comparison reads them as dates[1] and dates[2].
     */
    private val isBetweenType =
        FunctionType(
            "isBetween",
            listOf(
                "receiver" to DateTimeType,
                "low" to DateTimeType,
                "high" to DateTimeType,
                "inclusive" to BooleanType,
            ),
            BooleanType,
            true,
        )

    /**
     * Each field-accessor signature takes only the receiver and returns a number, or text for
     * zoneId.
     */
    private val nanoType = FunctionType("nano", listOf("receiver" to DateTimeType), NumberType, true)

    private val secondType = FunctionType("second", listOf("receiver" to DateTimeType), NumberType, true)

    private val minuteType = FunctionType("minute", listOf("receiver" to DateTimeType), NumberType, true)

    private val hourType = FunctionType("hour", listOf("receiver" to DateTimeType), NumberType, true)

    private val dayType = FunctionType("day", listOf("receiver" to DateTimeType), NumberType, true)

    private val monthType = FunctionType("month", listOf("receiver" to DateTimeType), NumberType, true)

    private val yearType = FunctionType("year", listOf("receiver" to DateTimeType), NumberType, true)

    private val zoneIdType = FunctionType("zoneId", listOf("receiver" to DateTimeType), TextType, true)

    /**
     * The result is the day of the month, not the day of the week or of the year.
     */
    val day = BuiltinValue(::dayImpl, dayType)

    val durationUntil = BuiltinValue(::durationUntilImpl, durationUntilType)

    /**
     * All the adjuster builtins share a signature from adjusterType that takes a date-time and
     * returns one.
     */
    val firstDayOfMonth = BuiltinValue(::firstDayOfMonthImpl, adjusterType("firstDayOfMonth"))

    val firstDayOfYear = BuiltinValue(::firstDayOfYearImpl, adjusterType("firstDayOfYear"))

    val hour = BuiltinValue(::hourImpl, hourType)

    val isAfter = BuiltinValue(::isAfterImpl, isAfterType)

    val isBefore = BuiltinValue(::isBeforeImpl, isBeforeType)

    val isBetween = BuiltinValue(::isBetweenImpl, isBetweenType)

    val lastDayOfMonth = BuiltinValue(::lastDayOfMonthImpl, adjusterType("lastDayOfMonth"))

    val lastDayOfYear = BuiltinValue(::lastDayOfYearImpl, adjusterType("lastDayOfYear"))

    /**
     * The plus and minus signatures come from changeType, so the amount may be either a Duration
     * or a Period.
     */
    val minus = BuiltinValue(::minusImpl, changeType("minus"))

    val minute = BuiltinValue(::minuteImpl, minuteType)

    val month = BuiltinValue(::monthImpl, monthType)

    val nano = BuiltinValue(::nanoImpl, nanoType)

    val plus = BuiltinValue(::plusImpl, changeType("plus"))

    val second = BuiltinValue(::secondImpl, secondType)

    val startOfDay = BuiltinValue(::startOfDayImpl, adjusterType("startOfDay"))

    val year = BuiltinValue(::yearImpl, yearType)

    val zoneId = BuiltinValue(::zoneIdImpl, zoneIdType)

    /**
     * With a Period, java.time adds the months first and clamps to the month's last valid day, so
     * adding one month to the 31st of a month lands on the 30th when the next month has 30 days.
     */
    fun plusImpl(args: List<Value>): DateTimeValue = changeImpl(args, ZonedDateTime::plus)

    fun minusImpl(args: List<Value>): DateTimeValue = changeImpl(args, ZonedDateTime::minus)

    private fun adjusterType(name: String) =
        FunctionType(name, listOf("receiver" to DateTimeType), DateTimeType, true)

    /**
     * The name is used only in the error; the adjuster changes the date part, and java.time keeps
     * the time of day and the zone.
     */
    private fun adjusterImpl(
        name: String,
        args: List<Value>,
        adjuster: TemporalAdjuster,
    ): DateTimeValue {
        val dateTime = args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type))
        return DateTimeValue(dateTime.value.with(adjuster))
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
     * The date is rebuilt with atStartOfDay(zone) rather than by truncating the time. In a zone
     * where a daylight-saving gap skips midnight, that call gives the first valid time of the day,
     * and withEarlierOffsetAtOverlap picks the earlier offset if that start falls in an overlap.
     */
    private fun startOfDayImpl(args: List<Value>): DateTimeValue {
        val dateTime = args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException("startOfDay", listOf(args[0].type))
        return DateTimeValue(dateTime.value.toLocalDate().atStartOfDay(dateTime.value.zone).withEarlierOffsetAtOverlap())
    }

    private fun durationUntilImpl(args: List<Value>): DurationValue {
        val start = args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException("durationUntil", listOf(args[0].type))
        val end = args[1] as? DateTimeValue ?: throw ArgumentRuntimeErrorException("durationUntil", listOf(args[1].type))

        // until converts the end into the start's zone and counts whole milliseconds between the
        // instants. A gap of 1.9 ms gives 1, and an end before the start gives a negative count.
        val milliseconds = start.value.until(end.value, ChronoUnit.MILLIS)
        return DurationValue(Duration.ofMillis(milliseconds))
    }

    // The amount argument may be a Duration or a Period
    private fun changeType(name: String) =
        ConstructedFunctionType.createMethod(
            cannedArgs = listOf(AnyType),
            argRange = null,
            argTypeCheck = { argType: Type -> argType is DurationType || argType is PeriodType },
            method0Ctor = { receiverType: Type, argType: Type ->
                FunctionType(
                    name,
                    listOf("receiver" to receiverType, "amount" to argType),
                    DateTimeType,
                    true,
                )
            },
        )

    private fun changeImpl(
        args: List<Value>,
        operation: (ZonedDateTime, TemporalAmount) -> ZonedDateTime,
    ): DateTimeValue {
        // Both DurationValue and PeriodValue hold a TemporalAmount, so one operation serves both
        // kinds of amount.
        val first = args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException("?", listOf(args[0].type))
        return DateTimeValue(
            operation(
                first.value,
                when (val second = args[1]) {
                    is DurationValue -> second.value
                    is PeriodValue -> second.value
                    else -> throw ArgumentRuntimeErrorException("add/subtract", listOf(second.type))
                },
            ),
        )
    }

    /**
     * The inclusive form is "not before", so equal instants give true; without the flag they give
     * false. Comparison is by instant, so the same moment in two zones counts as equal.
     */
    private fun isAfterImpl(args: List<Value>): Value =
        dateTimeComparison(args) { dates, inclusive ->
            if (inclusive) !dates[0].isBefore(dates[1]) else dates[0].isAfter(dates[1])
        }

    /**
     * The inclusive form is "not after", which accepts an equal instant.
     */
    private fun isBeforeImpl(args: List<Value>): Value =
        dateTimeComparison(args) { dates, inclusive ->
            if (inclusive) !dates[0].isAfter(dates[1]) else dates[0].isBefore(dates[1])
        }

    /**
     * If low is later than high, neither branch can be true, so the result is false.
     */
    private fun isBetweenImpl(args: List<Value>): Value =
        dateTimeComparison(args) { dates, inclusive ->
            if (inclusive) {
                // Inclusive: low <= receiver <= high.
                !dates[0].isBefore(dates[1]) && !dates[0].isAfter(dates[2])
            } else {
                // Exclusive: both bounds are rejected, so receiver == low gives false.
                dates[0].isAfter(dates[1]) && dates[0].isBefore(dates[2])
            }
        }

    // All arguments but the last are date-times; the last one is the inclusive flag
    private fun dateTimeComparison(
        args: List<Value>,
        operation: (List<ZonedDateTime>, Boolean) -> Boolean,
    ): Value {
        // The range 0..size-2 takes every argument except the trailing flag, and each of these
        // must be a DateTimeValue.
        val dates = args
            .slice(0..args.size - 2)
            .map { (it as? DateTimeValue ?: throw ArgumentRuntimeErrorException("isAfter", listOf(it.type))).value }

        val inclusive =
            (
                args.last() as? BooleanValue
                    ?: throw ArgumentRuntimeErrorException("isAfter", listOf(args.last().type))
            ).value

        // The operation receives the dates in argument order, so dates[0] is the receiver.
        return BooleanValue(operation(dates, inclusive))
    }

    private fun nanoImpl(args: List<Value>): Value {
        val dateTime = args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException("nano", listOf(args[0].type))
        // The nano-of-second runs from 0 to 999,999,999. It is the sub-second part only, not a
        // count since the epoch.
        return NumberValue(dateTime.value.nano)
    }

    private fun secondImpl(args: List<Value>): Value {
        val dateTime = args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException("second", listOf(args[0].type))
        return NumberValue(dateTime.value.second)
    }

    private fun minuteImpl(args: List<Value>): Value {
        val dateTime = args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException("minute", listOf(args[0].type))
        return NumberValue(dateTime.value.minute)
    }

    private fun hourImpl(args: List<Value>): Value {
        val dateTime = args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException("hour", listOf(args[0].type))
        return NumberValue(dateTime.value.hour)
    }

    private fun dayImpl(args: List<Value>): Value {
        val dateTime = args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException("day", listOf(args[0].type))
        // The dayOfMonth value is 1-based, running from 1 to 31.
        return NumberValue(dateTime.value.dayOfMonth)
    }

    private fun monthImpl(args: List<Value>): Value {
        val dateTime = args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException("month", listOf(args[0].type))
        // The monthValue is 1-based, so January is 1 and December is 12.
        return NumberValue(dateTime.value.monthValue)
    }

    private fun yearImpl(args: List<Value>): Value {
        val dateTime = args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException("year", listOf(args[0].type))
        return NumberValue(dateTime.value.year)
    }

    private fun zoneIdImpl(args: List<Value>): Value {
        val dateTime = args[0] as? DateTimeValue ?: throw ArgumentRuntimeErrorException("zoneId", listOf(args[0].type))
        // The zone id is either a region id or an offset id such as "+02:00", depending on how the
        // ZonedDateTime was created.
        return TextValue(dateTime.value.zone.id)
    }
}
