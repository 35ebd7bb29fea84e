/*
 * Native implementations of date-only built-ins, each exposed through the stdlibFunctions map
 * under a qualified name. Every implementation reads the date receiver from the first argument. It
 * checks each argument with a safe cast and throws ArgumentRuntimeErrorException carrying a label
 * and the argument's resolved type when the cast fails. It then does the work with java.time and
 * wraps the result back into a Value. Three helpers share the repeated shapes: changeImpl for
 * period arithmetic, dateTimeComparison for boolean comparisons, and adjusterImpl for
 * TemporalAdjusters. The object holds no state beyond the immutable map.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.DateTimeValue
import com.valrenia.npl.lang.LocalDateValue
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.PeriodValue
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.npl.lang.runtime.Native
import com.valrenia.npl.lang.runtime.NativeImpl
import com.valrenia.npl.lang.runtime.RuntimeDelegate
import java.time.LocalDate
import java.time.Period
import java.time.ZoneId
import java.time.temporal.TemporalAdjuster
import java.time.temporal.TemporalAdjusters

@Suppress("TooManyFunctions")
internal object LocalDateMethods {
    /**
     * Keys pair the receiver type with the built-in's path. Native.create wraps implementations
     * that need only the argument list. Native.withRuntime is used only for dayOfWeek, whose
     * implementation also takes the RuntimeDelegate.
     */
    val stdlibFunctions = mapOf<String, NativeImpl>(
        "/LocalDate::lang/datetime/atStartOfDay" to Native.create(::atStartOfDayImpl),
        "/LocalDate::lang/datetime/day" to Native.create(::dayImpl),
        "/LocalDate::lang/datetime/dayOfWeek" to Native.withRuntime(::dayOfWeekImpl),
        "/LocalDate::lang/datetime/periodUntil" to Native.create(::periodUntilImpl),
        "/LocalDate::lang/datetime/firstDayOfMonth" to Native.create(::firstDayOfMonthImpl),
        "/LocalDate::lang/datetime/firstDayOfYear" to Native.create(::firstDayOfYearImpl),
        "/LocalDate::lang/datetime/isAfter" to Native.create(::isAfterImpl),
        "/LocalDate::lang/datetime/isBefore" to Native.create(::isBeforeImpl),
        "/LocalDate::lang/datetime/isBetween" to Native.create(::isBetweenImpl),
        "/LocalDate::lang/datetime/lastDayOfMonth" to Native.create(::lastDayOfMonthImpl),
        "/LocalDate::lang/datetime/lastDayOfYear" to Native.create(::lastDayOfYearImpl),
        "/LocalDate::lang/datetime/minus" to Native.create(::minusImpl),
        "/LocalDate::lang/datetime/month" to Native.create(::monthImpl),
        "/LocalDate::lang/datetime/plus" to Native.create(::plusImpl),
        "/LocalDate::lang/datetime/year" to Native.create(::yearImpl),
    )

    /**
     * Period arithmetic follows java.time, which clamps to the month end: 2024-01-31 plus one
     * month gives 2024-02-29, not an error or a rollover into March.
     */
    private fun plusImpl(args: List<Value>): LocalDateValue = changeImpl(args) { date, delta -> date.plus(delta) }

    private fun minusImpl(args: List<Value>): LocalDateValue = changeImpl(args) { date, delta -> date.minus(delta) }

    /**
     * Shared by plus and minus, which differ only in the lambda. Argument 0 must be the date and
     * argument 1 the period; the result is a new LocalDateValue and the receiver is left
     * untouched.
     */
    private fun changeImpl(args: List<Value>, apply: (LocalDate, Period) -> LocalDate): LocalDateValue {
        val date = args[0] as? LocalDateValue
            ?: throw ArgumentRuntimeErrorException("?", listOf(args[0].type.resolved))
        val period = args[1] as? PeriodValue
            ?: throw ArgumentRuntimeErrorException("?", listOf(args[1].type.resolved))
        return LocalDateValue(apply(date.value, period.value))
    }

    private fun atStartOfDayImpl(args: List<Value>): DateTimeValue {
        val date = args[0] as? LocalDateValue
            ?: throw ArgumentRuntimeErrorException("atStartOfDay", listOf(args[0].type.resolved))
        val zone = args[1] as? TextValue
            ?: throw ArgumentRuntimeErrorException("zoneId", listOf(args[1].type.resolved))
        // The zone text is parsed with ZoneId.of, so a malformed or unknown zone id fails there
        // with java.time's DateTimeException rather than ArgumentRuntimeErrorException.
        return DateTimeValue(date.value.atStartOfDay(ZoneId.of(zone.value)))
    }

    /**
     * With inclusive set, "not before" also accepts equal dates. Comparing 2024-05-10 with
     * 2024-05-10 gives true when inclusive and false otherwise. isBefore mirrors this with "not
     * after".
     */
    private fun isAfterImpl(args: List<Value>) = dateTimeComparison(args) { (receiver, other), inclusive -> if (inclusive) !receiver.isBefore(other) else receiver.isAfter(other) }

    private fun isBeforeImpl(args: List<Value>) = dateTimeComparison(args) { (receiver, other), inclusive -> if (inclusive) !receiver.isAfter(other) else receiver.isBefore(other) }

    /**
     * The bounds arrive in the order lower, upper. With receiver 2024-05-10, lower 2024-05-10 and
     * upper 2024-06-01, inclusive yields true and exclusive yields false because the lower bound
     * is met exactly.
     */
    private fun isBetweenImpl(args: List<Value>) = dateTimeComparison(args) { (receiver, lower, upper), inclusive ->
        if (inclusive) {
            !receiver.isBefore(lower) && !receiver.isAfter(upper)
        } else {
            receiver.isAfter(lower) && receiver.isBefore(upper)
        }
    }

    // All arguments but the last are dates; the last one is the "inclusive" flag
    private fun dateTimeComparison(args: List<Value>, apply: (List<LocalDate>, Boolean) -> Boolean): Value {
        // Keeping the flag last lets one helper serve both two-date and three-date comparisons.
        // The callers' destructuring relies on the remaining dates keeping their argument order.
        val dates = args.dropLast(1).map { v ->
            (
                v as? LocalDateValue
                    ?: throw ArgumentRuntimeErrorException("dateTimeComparison", listOf(v.type.resolved))
                ).value
        }
        val last = args.last()
        val inclusive = (
            last as? BooleanValue
                ?: throw ArgumentRuntimeErrorException("inclusive", listOf(last.type.resolved))
            ).value
        return BooleanValue(apply(dates, inclusive))
    }

    private fun dayImpl(args: List<Value>): Value {
        val date = args[0] as? LocalDateValue
            ?: throw ArgumentRuntimeErrorException("day", listOf(args[0].type.resolved))
        return NumberValue(date.value.dayOfMonth)
    }

    private fun dayOfWeekImpl(nplRuntime: RuntimeDelegate, args: List<Value>): Value {
        val date = args[0] as? LocalDateValue
            ?: throw ArgumentRuntimeErrorException("dayOfWeek", listOf(args[0].type.resolved))
        // The java.time DayOfWeek is handed to DateTimeMethods.dayOfWeekEnum, which is why this
        // entry needs the runtime delegate.
        return DateTimeMethods.dayOfWeekEnum(nplRuntime, date.value.dayOfWeek)
    }

    private fun monthImpl(args: List<Value>): Value {
        val date = args[0] as? LocalDateValue
            ?: throw ArgumentRuntimeErrorException("month", listOf(args[0].type.resolved))
        return NumberValue(date.value.monthValue)
    }

    private fun yearImpl(args: List<Value>): Value {
        val date = args[0] as? LocalDateValue
            ?: throw ArgumentRuntimeErrorException("year", listOf(args[0].type.resolved))
        return NumberValue(date.value.year)
    }

    private fun periodUntilImpl(args: List<Value>): PeriodValue {
        val date = args[0] as? LocalDateValue
            ?: throw ArgumentRuntimeErrorException("periodUntil", listOf(args[0].type.resolved))
        val endDate = args[1] as? LocalDateValue
            ?: throw ArgumentRuntimeErrorException("date", listOf(args[1].type.resolved))
        // LocalDate.until counts whole months first and then leftover days. For 2024-01-31 until
        // 2024-03-01 it gives one month, landing on 2024-02-29, plus one day, so P1M1D. An earlier
        // end date gives a negative period.
        val period = date.value.until(endDate.value)
        return PeriodValue(period)
    }

    // Adjusters

    private fun firstDayOfYearImpl(args: List<Value>) =
        adjusterImpl("firstDayOfYear", args, TemporalAdjusters.firstDayOfYear())

    private fun lastDayOfYearImpl(args: List<Value>) =
        adjusterImpl("lastDayOfYear", args, TemporalAdjusters.lastDayOfYear())

    private fun firstDayOfMonthImpl(args: List<Value>) =
        adjusterImpl("firstDayOfMonth", args, TemporalAdjusters.firstDayOfMonth())

    private fun lastDayOfMonthImpl(args: List<Value>) =
        adjusterImpl("lastDayOfMonth", args, TemporalAdjusters.lastDayOfMonth())

    /**
     * Only the first argument is read. The adjuster replaces the date within its own month or
     * year, so 2024-02-10 with lastDayOfMonth becomes 2024-02-29.
     */
    private fun adjusterImpl(name: String, args: List<Value>, adjuster: TemporalAdjuster): LocalDateValue =
        (
            args[0] as? LocalDateValue
                ?: throw ArgumentRuntimeErrorException(name, listOf(args[0].type.resolved))
            ).let { LocalDateValue(it.value.with(adjuster)) }
}
