/*
 * Tests the runtime's native functions one family at a time: each test invokes them through a
 * Runtime over an in-memory kernel and compares the values they return or the errors they throw.
 * Every call first stores a function proto for the native's id with the right parameter count,
 * then passes a BuiltinReference to runInvoke, so the kernel holds a proto for each id before it
 * runs. Lambdas are stored function protos that the same runtime turns into function values, so
 * natives such as map or filter can call back into it. The kernel, runtime, clock and notification
 * list are instance fields, so each test starts from new ones.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.contrib.NativeImplWithoutRuntimePlugin
import com.valrenia.npl.lang.*
import com.valrenia.npl.lang.runtime.*
import com.valrenia.npl.lang.runtime.Runtime
import com.valrenia.npl.stdlib.PROTO_ID_DAY_OF_WEEK
import com.valrenia.platform.storage.InMemoryKernel
import com.valrenia.platform.storage.Transaction
import example.IOU
import example.iouProtos
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import java.math.BigDecimal
import java.time.*
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

class BuiltinsTest {
    /**
     * Every parameter and result of a declared proto has this type, so any value kind gets through
     * the declaration and wrong kinds are refused by the native itself, as the refusal test shows.
     */
    private val any = TypeParameter("", "T").typeInstanceRef()
    private val number = NumberType.typeInstanceRef()
    private val text = TextType.typeInstanceRef()
    private val boolean = BooleanType.typeInstanceRef()
    /**
     * The unit carried by symbol values; the unit native returns its name as text.
     */
    private val usd = NameType("/app/Usd")
    private val issuer = party("issuer@example.com")
    private val payer = party("payer@example.com")
    /**
     * Stored in the kernel so the dayOfWeek natives can return an EnumValue of this type, with
     * variants in this order.
     */
    private val dayOfWeek = EnumProto(EnumType(PROTO_ID_DAY_OF_WEEK, listOf("Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday")))
    /**
     * Its fixed instant is what /lang/datetime/now returns before the clock is moved. The
     * Optional, Pair and indexed-element struct protos hold the slots that the tests read through
     * slots().
     */
    private val kernel =
        InMemoryKernel(Instant.parse("2024-03-15T09:30:00Z")).apply {
            store(
                StructProto(StructType(Creator.OPTIONAL, listOf(Member("result", any)))),
                StructProto(StructType(Creator.PAIR, listOf(Member("first", any), Member("second", any)))),
                StructProto(StructType(Creator.INDEXED_ELEMENT, listOf(Member("index", number), Member("element", any)))),
                dayOfWeek,
                *iouProtos().toTypedArray(),
            )
        }
    /**
     * A Friday at 10:30 in a zone one hour ahead of UTC at this time of year, so it is the same
     * instant as the kernel clock; converting it to UTC gives hour 9.
     */
    private val friday = DateTimeValue(ZonedDateTime.of(2024, 3, 15, 10, 30, 0, 0, ZoneId.of("Europe/Zurich")))
    /**
     * Filled by the notification test before expectNotifications runs, and read through the
     * runtime's notifications getter.
     */
    private val sent = mutableListOf<Notification>()
    /**
     * Id prefixes of method natives: the receiver type, then "::" and the package. Each call site
     * appends the method name.
     */
    private val col = "/Collection<T>::lang/collection/"
    private val lst = "/List<T>::lang/collection/"
    private val mp = "/Map<K, V>::lang/collection/"
    private val num = "/Number::lang/core/"
    private val ts = "/Test::lang/test/"

    // The release Runtime refuses to move the kernel's clock; like the dev runtime, this one keeps its own, so that the
    // test natives' time control can be seen, and it shows the notifications that the test puts in [sent].
    private val runtime =
        object : Runtime(Session(Transaction(), kernel, sessionConfiguration = SessionConfiguration())) {
            // Seeded from the kernel clock, so it starts at the same instant. setTime returns its
            // previous value, sleep advances it, and now reads it.
            override var runtimeTime: Instant = kernel.time
            // A getter rather than a copy, so entries added to sent after construction are still
            // seen.
            override val notifications: List<Notification> get() = sent
        }

    /**
     * Goes through the string form so BigDecimal keeps the written scale: n("1.50") stays 1.50,
     * which toText renders with both decimals.
     */
    private fun n(value: Any) = NumberValue(BigDecimal(value.toString()))

    private fun t(value: String) = TextValue(value)

    private fun b(value: Boolean) = BooleanValue(value)

    private fun list(vararg values: Value) = ListValue(values.toList())

    private fun date(year: Int, month: Int, day: Int) = LocalDateValue(LocalDate.of(year, month, day))

    private val yesNo = listOf(BooleanValue(true), BooleanValue(false))
    private val empty = emptyMap<String, Value>()

    /**
     * An optional without a result has no slots, so an empty map here means none.
     */
    private fun slots(value: Value) = (value as StructValue).slots

    /** Stores the proto of the native [id] with [arity] parameters, the receiver included. */
    private fun declare(id: String, arity: Int) = kernel.store(FunctionProto(FunctionType(id, List(arity) { Parameter("p$it", any) }, any), OpNone))

    /** Invokes the native [id] through its [BuiltinReference], as `receiver.id(args)` or, without receiver, `id(args)`. */
    private fun call(id: String, receiver: Value?, vararg args: Value, typeArgs: List<TypeInstanceRef> = emptyList()): Value {
        // The count includes the receiver, so receiver.plus(x) declares two parameters. The
        // refusal test relies on runInvoke checking the arguments it gets against this count.
        declare(id, args.size + if (receiver == null) 0 else 1)
        return runtime.runInvoke(receiver, BuiltinReference(id), args.toList(), typeArgs)
    }

    /** Invokes the top-level native [id] through a function proto of one vararg parameter whose body invokes it. */
    private fun varargs(id: String, args: List<Value>, typeArgs: List<TypeInstanceRef> = emptyList()): Value {
        // The body's invoke lists no arguments. The values reach the native only because this
        // vararg function is called with them.
        val proto = FunctionProto(FunctionType(id, listOf(Parameter("values", any)), any, isVararg = true), OpInvoke(null, OpConst(BuiltinReference(id)), emptyList()))
        kernel.store(proto)
        // The type arguments let natives such as setOf and mapOf know the element types.
        return runtime.runInvoke(null, runtime.runCreateFunction(proto), args, typeArgs)
    }

    /** The op `receiver.id(args)`, or `id(args)` without receiver. */
    private fun invoke(receiver: Op?, id: String, vararg args: Op): Op {
        declare(id, args.size + if (receiver == null) 0 else 1)
        return OpInvoke(receiver, OpConst(BuiltinReference(id)), args.toList())
    }

    /** A function value `(params) -> body`, as a program passes a lambda. */
    private fun lambda(name: String, vararg params: String, result: TypeInstanceRef = any, body: Op): FunctionValue {
        // The name becomes a /test/ id, so lambdas with different names get separate protos.
        // failing() stores its proto again, under the same id, on every call.
        val proto = FunctionProto(FunctionType("/test/$name", params.map { Parameter(it, any) }, result), OpChunk(listOf(body)))
        kernel.store(proto)
        return runtime.runCreateFunction(proto)
    }

    /** A function that fails with an IndexExceedsBoundsRuntimeErrorException (code 15). */
    private fun failing() = lambda("failing", body = invoke(OpConst(list()), "${lst}get", OpLiteral(0)))

    /**
     * A Boolean predicate x > value. With value 1 it keeps 3 and 2 out of [3, 1, 2].
     */
    private fun greaterThan(name: String, value: Int) = lambda(name, "x", result = boolean, body = invoke(OpLoad("x"), "${num}greaterThan", OpLiteral(value)))

    /**
     * Runs as the issuer, gives the parties in the order issuer then payer, sets amountPaid to 0,
     * and commits before returning, so the protocol natives can read the stored instance.
     */
    private fun createIou(): ProtocolReferenceValue =
        kernel.transaction(issuer).run { createProtocol(ProtoId.parse(IOU), listOf(issuer, payer), args = listOf(NumberValue(0))).also { commit() } }

    /**
     * Records each listener call so the tests can check which steps, plan count and debug lines
     * the test natives reported.
     */
    private class Steps : TestValue.Listener {
        val steps = mutableListOf<String>()
        val debug = mutableListOf<String>()
        var planned = 0

        override fun testStepSuccess(message: String) = Unit.also { steps += message }

        override fun setPlan(count: Int) = Unit.also { planned = count }

        override fun debug(message: String) = Unit.also { debug += message }
    }

    @Test
    fun `text natives concatenate, compare, measure and render`() {
        assertEquals(t("abcd"), call("/Text::lang/core/plus", t("ab"), t("cd")))
        // True because the comparison follows character codes, where upper-case letters come
        // before lower-case ones.
        assertEquals(b(true), call("/Text::lang/core/lessThan", t("B"), t("a")))
        // The accented letter counts once, so the length is 5.
        assertEquals(n(5), call("/Text::lang/core/length", t("héllo")))
        // The scale of 1.50 survives into the text.
        assertEquals(t("1.50"), call("/T::lang/core/toText", n("1.50")))
    }

    @Test
    fun `number natives compute with BigDecimal and round half up`() {
        // BigDecimal addition is exact, so the sum equals 0.3.
        assertEquals(n("0.3"), call("${num}plus", n("0.1"), n("0.2")))
        assertEquals(n("-1.5"), call("${num}minus", n(1), n("2.5")))
        assertEquals(n("7.5"), call("${num}multiplyBy", n("2.5"), n(3)))
        // One third expands to 34 significant digits.
        assertEquals("0." + "3".repeat(34), call("${num}divideBy", n(1), n(3)).toString())
        assertEquals(n(1), call("${num}remainder", n(7), n(3)))
        // Half up rounds away from zero: 2.345 becomes 2.35, -2.5 becomes -3, and a place count of
        // -1 rounds to tens, so 125 becomes 130.
        assertEquals(listOf(n("2.35"), n(-3), n(130)), listOf(n("2.345") to 2, n("-2.5") to 0, n(125) to -1).map { (v, places) -> call("${num}roundTo", v, n(places)) })
        // 5.00 counts as an integer despite its two decimals; 2.5 does not.
        assertEquals(yesNo, listOf(n("5.00"), n("2.5")).map { call("${num}isInteger", it) })
        assertEquals(n(-4), call("${num}negative", n(4)))
        // Comparison ignores scale, so 2.0 and 2.00 count as equal.
        assertEquals(b(true), call("${num}lessThanOrEqual", n("2.0"), n("2.00")))
        assertEquals(listOf(b(false), b(true), b(false)), listOf("greaterThan", "lessThan", "greaterThanOrEqual").map { call(num + it, n(1), n(2)) })
    }

    @Test
    fun `boolean not negates`() {
        assertEquals(listOf(b(false), b(true)), yesNo.map { call("/Boolean::lang/core/not", it) })
    }

    @Test
    fun `list and set natives run their lambdas through the runtime`() {
        val xs = list(n(3), n(1), n(2))
        val double = lambda("double", "x", body = invoke(OpLoad("x"), "${num}multiplyBy", OpLiteral(2)))
        val big = greaterThan("big", 1)
        val add = lambda("add", "acc", "x", body = invoke(OpLoad("acc"), "${num}plus", OpLoad("x")))
        assertEquals(list(n(6), n(2), n(4)), call("${col}map", xs, double))
        assertEquals(list(n(3), n(2)), call("${lst}filter", xs, big))
        // The fold starts from 10 and adds each element: 10+3+1+2 = 16.
        assertEquals(n(16), call("${col}fold", xs, n(10), add))
        // The element 1 fails x > 1, so allMatch is false, anyMatch is true and noneMatch is
        // false.
        assertEquals(listOf(b(false), b(true), b(false)), listOf("allMatch", "anyMatch", "noneMatch").map { call(col + it, xs, big) })
        assertEquals(list(n(1), n(2), n(3)), call("/List<Number>::lang/collection/sort", xs))
        // The key is the doubled value: 6, 2, 4. Sorting by it orders the elements 1, 2, 3.
        assertEquals(list(n(1), n(2), n(3)), call("${lst}sortBy", xs, double))
        // Indexes start at zero, so index 1 of [3, 1, 2] is 1.
        assertEquals(n(1), call("${lst}get", xs, n(1)))
        // withAt inserts the value 9 at index 1 and shifts the rest, giving four elements.
        assertEquals(list(n(3), n(9), n(1), n(2)), call("${lst}withAt", xs, n(9), n(1)))
        assertEquals(n(6), call("/Collection<Number>::lang/collection/sum", xs))
        // The duplicate 1 is dropped.
        val set = call("${lst}toSet", list(n(1), n(1), n(2)))
        assertEquals(SetValue(setOf(n(1), n(2))), set)
        assertEquals(n(2), call(ListSetMethods.size, set))
        assertEquals(SetValue(setOf(n(2))), call("/Set<T>::lang/collection/filter", set, big))
        assertEquals(SetValue(setOf(n(1), n(2), n(5))), call("/Set<T>::lang/collection/plus", set, SetValue(setOf(n(5)))))
        // withIndex numbers elements from 0.
        assertEquals(mapOf("index" to n(0), "element" to t("a")), slots((call("${lst}withIndex", list(t("a"))) as ListValue).value.single()))
        assertEquals(mapOf("result" to n(3)), slots(call("${lst}firstOrNone", xs)))
        // No element exceeds 5, so the optional has no result slot.
        assertEquals(empty, slots(call("${lst}findFirstOrNone", xs, greaterThan("huge", 5))))
        // The type arguments give the pair's first and second types. Elements are paired by
        // position.
        val zipped = call(ListSetMethods.ListMethods.zipOrFail, xs, list(t("a"), t("b"), t("c")), typeArgs = listOf(number, text))
        assertEquals(mapOf("first" to n(3), "second" to t("a")), slots((zipped as ListValue).value.first()))
        // Each pair's first becomes the key and its second the value, in list order.
        assertEquals(MapValue(mapOf(n(3) to t("a"), n(1) to t("b"), n(2) to t("c"))), call("/List</lang/collection/Pair<S, T>>::lang/collection/toMap", zipped))
    }

    @Test
    fun `map natives build new maps and run their lambdas on keys and values`() {
        val ab = MapValue(mapOf(t("a") to n(1), t("b") to n(2)))
        val big = lambda("bigValue", "k", "v", result = boolean, body = invoke(OpLoad("v"), "${num}greaterThan", OpLiteral(1)))
        val double = lambda("doubleValue", "k", "v", body = invoke(OpLoad("v"), "${num}multiplyBy", OpLiteral(2)))
        val abc = call("${mp}with", ab, t("c"), n(3)) as MapValue
        // with appends the new entry after the existing ones, as the order check shows.
        assertEquals(listOf(t("a") to n(1), t("b") to n(2), t("c") to n(3)), abc.value.toList())
        assertEquals(MapValue(mapOf(t("b") to n(2))), call("${mp}filter", ab, big))
        // The predicate tests the values 1 and 2 against > 1.
        assertEquals(listOf(b(false), b(true), b(false)), listOf("allMatch", "anyMatch", "noneMatch").map { call(mp + it, ab, big) })
        assertEquals(MapValue(mapOf(t("a") to n(2), t("b") to n(4))), call("${mp}mapValues", ab, double))
        assertEquals(SetValue(setOf(t("a"), t("b"))), call(MapMethods.keys, ab))
        assertEquals(yesNo, listOf(t("b"), t("z")).map { call("${mp}contains", ab, it) })
        assertEquals(mapOf("result" to n(2)), slots(call("${mp}getOrNone", ab, t("b"))))
        assertEquals(empty, slots(call("${mp}getOrNone", ab, t("z"))))
        // On a shared key the right-hand map wins, so a becomes 5.
        assertEquals(MapValue(mapOf(t("a") to n(5), t("b") to n(2))), call("${mp}plus", ab, MapValue(mapOf(t("a") to n(5)))))
        // Each entry becomes a pair whose first slot is the key and whose second slot is the
        // value.
        assertEquals(listOf(t("a"), n(1)), slots((call("${mp}toList", ab) as ListValue).value.first()).values.toList())
    }

    @Test
    fun `date-time natives read fields, shift, compare and change zones`() {
        val d = "/DateTime::lang/datetime/"
        val dt = friday
        val later = DateTimeValue(dt.value.plusMinutes(90))
        assertEquals(listOf(15, 3, 2024, 10, 30, 0, 0).map { NumberValue(it) }, listOf("day", "month", "year", "hour", "minute", "second", "nano").map { call(d + it, dt) })
        assertEquals(EnumValue(dayOfWeek.type, "Friday"), call("${d}dayOfWeek", dt))
        // 10:30 local time at UTC+1 is 9:30 in UTC.
        assertEquals(n(9), call("${d}hour", call("${d}withZoneSameInstant", dt, t("UTC"))))
        assertEquals(DateTimeValue(dt.value.plusDays(1)), call("${d}plus", dt, PeriodValue(Period.ofDays(1))))
        assertEquals(DateTimeValue(dt.value.minusHours(2)), call("${d}minus", dt, DurationValue(Duration.ofHours(2))))
        assertEquals(DurationValue(Duration.ofMinutes(90)), call("${d}durationUntil", dt, later))
        // The last argument says whether equal instants count. It is false here, but dt is
        // strictly before later anyway.
        assertEquals(yesNo, listOf("isBefore", "isAfter").map { call(d + it, dt, later, b(false)) })
        // dt equals the start, so it counts as between only when the flag is true.
        assertEquals(yesNo, listOf(true, false).map { call("${d}isBetween", dt, dt, later, b(it)) })
        // In March the first and last days are 1 and 31; for the year they are January 1 and
        // December 31.
        assertEquals(listOf(1, 31, 1, 31).map { NumberValue(it) }, listOf("firstDayOfMonth", "lastDayOfMonth", "firstDayOfYear", "lastDayOfYear").map { call("${d}day", call(d + it, dt)) })
        assertEquals(date(2024, 3, 15), call("${d}toLocalDate", dt))
        assertEquals(DateTimeValue(ZonedDateTime.of(2024, 3, 15, 0, 0, 0, 0, ZoneId.of("Europe/Zurich"))), call("${d}startOfDay", dt))
    }

    @Test
    fun `local date natives do calendar arithmetic`() {
        val ld = "/LocalDate::lang/datetime/"
        val jan31 = date(2024, 1, 31)
        // One month after January 31 lands on February 29 in a leap year, since the day is clamped
        // to the month's end.
        assertEquals(date(2024, 2, 29), call("${ld}plus", jan31, PeriodValue(Period.ofMonths(1))))
        // January 31 plus one month is February 29, and one more day reaches March 1, so the
        // period is 1 month 1 day.
        assertEquals(PeriodValue(Period.of(0, 1, 1)), call("${ld}periodUntil", jan31, date(2024, 3, 1)))
        assertEquals(EnumValue(dayOfWeek.type, "Wednesday"), call("${ld}dayOfWeek", jan31))
        assertEquals(listOf(31, 1, 2024).map { NumberValue(it) }, listOf("day", "month", "year").map { call(ld + it, jan31) })
        assertEquals(yesNo, listOf(true, false).map { call("${ld}isAfter", jan31, jan31, b(it)) })
        // Even with the bounds excluded, January 31 lies strictly inside the range.
        assertEquals(b(true), call("${ld}isBetween", jan31, date(2024, 1, 1), date(2024, 2, 1), b(false)))
        assertEquals(DateTimeValue(ZonedDateTime.of(2024, 1, 31, 0, 0, 0, 0, ZoneId.of("UTC"))), call("${ld}atStartOfDay", jan31, t("UTC")))
    }

    @Test
    fun `duration and period natives add, subtract, multiply and convert`() {
        val du = "/Duration::lang/datetime/"
        val pe = "/Period::lang/datetime/"
        val minute = DurationValue(Duration.ofMinutes(1))
        val halfMinute = DurationValue(Duration.ofSeconds(30))
        assertEquals(DurationValue(Duration.ofSeconds(90)), call("${du}plus", minute, halfMinute))
        assertEquals(halfMinute, call("${du}minus", minute, halfMinute))
        assertEquals(DurationValue(Duration.ofSeconds(270)), call("${du}multiplyBy", DurationValue(Duration.ofSeconds(90)), n(3)))
        // Seconds are truncated: 1500 ms gives 1.
        assertEquals(n(1), call("${du}toSeconds", DurationValue(Duration.ofMillis(1500))))
        // The sum is normalized: 1 year 10 months plus 3 months gives 1 year 13 months, which
        // becomes 2 years 1 month.
        assertEquals(PeriodValue(Period.of(2, 1, 0)), call("${pe}plus", PeriodValue(Period.of(1, 10, 0)), PeriodValue(Period.ofMonths(3))))
        assertEquals(PeriodValue(Period.ofMonths(10)), call("${pe}minus", PeriodValue(Period.ofYears(1)), PeriodValue(Period.ofMonths(2))))
        // Multiplication is not normalized: 20 months stays 20 months, not 1 year 8 months.
        assertEquals(PeriodValue(Period.ofMonths(20)), call("${pe}multiplyBy", PeriodValue(Period.ofMonths(10)), n(2)))
    }

    @Test
    fun `symbol natives keep the unit`() {
        val s = "/Symbol<T>::lang/core/"
        fun usd(value: Any) = SymbolValue(n(value), usd)
        assertEquals(listOf(usd(5), usd(-1)), listOf("plus", "minus").map { call(s + it, usd(2), usd(3)) })
        // The operand is a plain number and the result keeps the unit: 5/2 = 2.5 and 5 mod 2 = 1.
        assertEquals(listOf(usd(10), usd("2.5"), usd(1)), listOf("multiplyBy", "divideBy", "remainder").map { call(s + it, usd(5), n(2)) })
        assertEquals(usd(-2), call("${s}negative", usd(2)))
        assertEquals(listOf(b(true), b(false), b(true), b(false)), listOf("lessThan", "greaterThan", "lessThanOrEqual", "greaterThanOrEqual").map { call(s + it, usd(2), usd(5)) })
        assertEquals(listOf(t("/app/Usd"), n(2)), listOf("unit", "toNumber").map { call(s + it, usd(2)) })
        // The type argument carries the unit, so the empty list still sums to 0 in that unit.
        assertEquals(listOf(usd(7), usd(0)), listOf(list(usd(3), usd(4)), list()).map { call("/Collection<Symbol<T>>::lang/core/sum", it, typeArgs = listOf(usd.typeInstanceRef())) })
    }

    @Test
    fun `optional natives read the result or fall back`() {
        // This prefix starts with an extra "/" before the full path of Optional.
        val o = "//lang/core/Optional<T>::lang/core/"
        // With one argument, optionalOf returns a filled optional; with none, it returns an empty
        // one.
        val some = call("/lang/core/optionalOf", null, n(1))
        val none = call("/lang/core/optionalOf", null)
        val seven = lambda("seven", body = OpLiteral(7))
        assertEquals(listOf(n(1), n(2)), listOf(some, none).map { call("${o}getOrElse", it, n(2)) })
        // The lambda runs only for the empty optional, which therefore gives 7.
        assertEquals(listOf(n(1), n(7)), listOf(some, none).map { call("${o}computeIfAbsent", it, seven) })
        assertEquals(yesNo, listOf(some, none).map { call("${o}isPresent", it) })
        assertEquals(n(1), call("${o}getOrFail", some))
    }

    @Test
    fun `party natives compare and expose claims`() {
        val p = "/Party::lang/core/"
        val alice = PartyValue(Claims(mapOf("email" to setOf("a@x"), "role" to setOf("admin", "user"))))
        val admin = PartyValue(Claims(mapOf("role" to setOf("admin"))))
        val adminClaims = MapValue(mapOf(t("role") to SetValue(setOf(t("admin")))))
        // A copy of alice's claims compares equal; admin's narrower claims do not.
        assertEquals(yesNo, listOf(PartyValue(Claims(alice.claims.value)), admin).map { call("${p}sameClaimsAs", alice, it) })
        // alice holds every value of admin's role claim, so the first pair is true; admin lacks
        // alice's email claim, so the second is false.
        assertEquals(yesNo, listOf(alice to admin, admin to alice).map { (x, y) -> call("${p}containsClaimsValuesOf", x, y) })
        assertEquals(yesNo, listOf(admin, alice).map { call("${p}isRepresentableBy", it, adminClaims) })
        assertEquals(yesNo, listOf(alice to admin, admin to alice).map { (x, y) -> call("${p}mayRepresent", x, y) })
        assertEquals(MapValue(mapOf(t("email") to SetValue(setOf(t("a@x"))), t("role") to SetValue(setOf(t("admin"), t("user"))))), call("${p}claims", alice))
    }

    @Test
    fun `protocol natives give the parties and states of a protocol reference`() {
        val iou = createIou()
        val r = "/R::lang/core/"
        fun names(value: Value) = (value as CollectionValue).value.map { (it as EnumValue).name }
        // The keys are enum values of the protocol's PartyId type, so the test maps them to their
        // names.
        val parties = call("${r}parties", iou) as MapValue
        assertEquals(mapOf("issuer" to issuer, "payer" to payer), parties.value.entries.associate { (k, v) -> (k as EnumValue).name to v })
        assertEquals("$IOU/PartyId", parties.value.keys.first().type.name)
        // A new IOU is in its initial state, unpaid, returned as an optional enum of the States
        // type.
        val active = slots(call("${r}activeState", iou))["result"] as EnumValue
        assertEquals("$IOU/States" to "unpaid", active.type.name to active.name)
        assertEquals("unpaid", (slots(call("${r}initialState", iou))["result"] as EnumValue).name)
        assertEquals(listOf("unpaid", "paid"), names(call("${r}allStates", iou)))
        assertEquals(listOf("paid"), names(call("${r}finalStates", iou)))
    }

    @Test
    fun `test natives report passing steps, control time and keep protocols`() {
        val listener = Steps()
        val test = TestValue(listener)
        // Equality is numeric, so 1 and 1.0 pass, yet the step message keeps each value as
        // written.
        call("${ts}assertEquals", test, n(1), n("1.0"))
        call("${ts}assertNotEquals", test, n(1), n(2), t("differ"))
        call("${ts}assertTrue", test, b(true))
        call("${ts}assertFalse", test, b(false))
        call("${ts}ok", test, b(true), t("fine"))
        // On success assertFails returns the failure's message as text.
        assertEquals(t("Index 0 out of bounds for size 0"), call("${ts}assertFails", test, failing()))
        call("${ts}assertFailsWith", test, failing(), n(15))
        call("${ts}plan", test, n(3))
        // comment returns the same test value and writes to the debug list, not to the steps.
        assertSame(test, call("${ts}comment", test, t("note")))
        // One message per passing assertion, in call order. A custom message is prefixed with "
        // ==> ".
        val expected = listOf("Expect '1', got '1.0'.", "differ ==> Expect not '1', got '2'.", "Expect value to be true.", "Expect value to be false.", "fine", "Expect action to fail.", "Successfully failed with 15.")
        assertEquals(expected, listener.steps)
        assertEquals(3 to listOf("note"), listener.planned to listener.debug)

        val start = runtime.runtimeTime
        val target = DateTimeValue(ZonedDateTime.of(2030, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC))
        // setTime returns the time before the change, as a UTC date-time.
        assertEquals(DateTimeValue(start.atZone(ZoneOffset.UTC)), call("${ts}setTime", test, target))
        // The argument is milliseconds, so the clock advances 1.5 s.
        call("${ts}sleep", test, n(1500))
        assertEquals(target.value.toInstant().plusMillis(1500), runtime.runtimeTime)
        assertEquals(DateTimeValue(target.value.plusNanos(1_500_000_000)), call("/lang/datetime/now", null))

        val iou = createIou()
        call("/lang/test/storeProtocol", test, t("iou"), iou)
        // An unknown name gives an empty optional rather than an error.
        assertEquals(listOf(mapOf("result" to iou), empty), listOf("iou", "other").map { slots(call("/lang/test/loadProtocol", test, t(it))) })
        val paid = NotificationValue(ProtoRef(NotificationType("$IOU/Paid", FunctionType("$IOU/Paid", emptyList()))), VariableFrame())
        // Three notifications from this IOU with arguments 5, 0 and 7.
        sent += listOf(5, 0, 7).map { Notification(NotificationId.randomUUID(), kernel.time, emptyList(), paid.protoRef.protoId, listOf(n(it)), iou.id, null) }
        // Two notifications are expected to match the predicate x > 0: 5 and 7 pass, 0 does not.
        call("${ts}expectNotifications", test, iou, paid, n(2), greaterThan("positive", 0))
        assertEquals("Notification `$IOU/Paid` found [2].", listener.steps.last())
    }

    @Test
    fun `log natives log under the name of the calling element`() {
        val records = mutableListOf<LogRecord>()
        // The logger's name equals the id of the function that calls the log natives below.
        val logger = Logger.getLogger("/app/caller")
        val handler =
            object : Handler() {
                override fun publish(record: LogRecord) = Unit.also { records += record }

                override fun flush() = Unit

                override fun close() = Unit
            }
        // ALL lets the FINE record from debug reach the handler.
        logger.level = Level.ALL
        logger.addHandler(handler)
        try {
            val caller = FunctionProto(FunctionType("/app/caller", emptyList(), any), OpChunk(listOf("info", "error", "debug").map { invoke(null, "/lang/core/$it", OpLiteral("$it message")) }))
            kernel.store(caller)

            assertEquals(UnitValue, runtime.runInvoke(runtime.runCreateFunction(caller), emptyList()))
            // info maps to INFO, error to SEVERE and debug to FINE.
            assertEquals(listOf("INFO info message", "SEVERE error message", "FINE debug message"), records.map { "${it.level} ${it.message}" })
        } finally {
            // Loggers with the same name are shared by the whole JVM, so the handler is removed
            // even when the test fails.
            logger.removeHandler(handler)
        }
    }

    @Test
    fun `creator natives build collections, date-times, amounts, blobs, parties and optionals`() {
        assertEquals(list(n(1), n(2)), varargs(CreatorMethods.listOf, listOf(n(1), n(2))))
        // The type argument is given, and the duplicate 1 is dropped.
        assertEquals(SetValue(setOf(n(1))), varargs("/lang/collection/setOf", listOf(n(1), n(1)), listOf(number)))
        // Builds the Pair struct from the proto loaded through the runtime, which the kernel holds
        // from the start.
        val pair = Creator.createPair(runtime::runLoadProto, t("a"), n(1), text, number)
        assertEquals(MapValue(mapOf(t("a") to n(1))), varargs("/lang/collection/mapOf", listOf(pair), listOf(text, number)))
        assertEquals(friday, call("/lang/datetime/dateTimeOf", null, n(2024), n(3), n(15), n(10), n(30), t("Europe/Zurich")))
        assertEquals(date(2024, 2, 29), call("/lang/datetime/localDateOf", null, n(2024), n(2), n(29)))
        // Nothing has moved this runtime's clock, so now gives the kernel's fixed instant in UTC.
        assertEquals(DateTimeValue(ZonedDateTime.of(2024, 3, 15, 9, 30, 0, 0, ZoneOffset.UTC)), call("/lang/datetime/now", null))
        val amounts = listOf(Duration.ofHours(2), Duration.ofMinutes(2), Duration.ofSeconds(2), Duration.ofMillis(2)).map { DurationValue(it) } +
            listOf(Period.ofDays(2), Period.ofDays(14), Period.ofMonths(2), Period.ofYears(2)).map { PeriodValue(it) }
        // weeks(2) becomes a period of 14 days.
        assertEquals(amounts, listOf("hours", "minutes", "seconds", "millis", "days", "weeks", "months", "years").map { call("/lang/datetime/$it", null, n(2)) })
        // The type argument is the symbol type whose parameter is the unit.
        assertEquals(SymbolValue(n(5), usd), call(CreatorMethods.amountOf, null, n(5), typeArgs = listOf(SymbolType(usd.typeInstanceRef()).typeInstanceRef())))
        val blob = call("/lang/core/blobOf", null, t("hello"))
        // A blob made from text has an empty filename and the text/plain MIME type.
        assertEquals(BlobValue("hello", "", "text/plain"), blob)
        assertEquals(listOf(t(""), t("text/plain")), listOf("filename", "mimeType").map { call("/Blob::lang/core/$it", blob) })
        val claims = MapValue(mapOf(t("email") to SetValue(setOf(t("a@x")))))
        assertEquals(PartyValue(Claims(mapOf("email" to setOf("a@x")))), call("/lang/core/partyOf", null, claims))
        val square = lambda("square", "i", body = invoke(OpLoad("i"), "${num}multiplyBy", OpLoad("i")))
        // The lambda gets each index from 0 to 2, so the results are 0, 1 and 4.
        assertEquals(list(n(0), n(1), n(4)), call("/lang/collection/listOfSize", null, n(3), square))
        assertEquals(list(t("x"), t("x")), call("/lang/collection/filledList", null, n(2), t("x"), typeArgs = listOf(text)))
    }

    @Test
    fun `a wrong kind or number of arguments is refused`() {
        val error = assertError<ArgumentRuntimeErrorException> { call("${num}plus", n(1), t("one")) }
        // The error names the short method name and only the argument types that did not fit; the
        // Number receiver passes.
        assertEquals("plus" to listOf<Type>(TextType), error.name to error.types)
        // The List filter refuses a Set receiver.
        assertError<ArgumentRuntimeErrorException> { call("${lst}filter", SetValue(setOf(n(1))), greaterThan("one", 1)) }
        declare("${num}plus", 2)
        // Two parameters are declared but only the receiver is given.
        assertError<ArgumentArityRuntimeErrorException> { runtime.runInvoke(n(1), BuiltinReference("${num}plus"), emptyList(), emptyList()) }
    }

    @Test
    fun `an index outside the list is refused`() {
        val error = assertError<IndexExceedsBoundsRuntimeErrorException> { call("${lst}get", list(n(1)), n(1)) }
        // Index 1 is refused on a list of size 1; both numbers are reported.
        assertEquals(1 to 1, error.index to error.size)
        assertError<IndexExceedsBoundsRuntimeErrorException> { call("${lst}withAt", list(n(1)), n(0), n(2)) }
    }

    @Test
    fun `getOrFail on an empty optional fails`() {
        val none = Creator.createOptional(runtime::runLoadProto, null)
        assertError<EmptyOptionalRuntimeErrorException> { call("//lang/core/Optional<T>::lang/core/getOrFail", none) }
    }

    @Test
    fun `an index or size that is not an integer is refused`() {
        // The error keeps the non-integer value.
        val error = assertError<InvalidIntegerRuntimeErrorException> { call("${lst}get", list(n(1)), n("0.5")) }
        assertEquals(n("0.5"), error.value)
        assertError<InvalidIntegerRuntimeErrorException> { call("/lang/collection/listOfSize", null, n("2.5"), lambda("identity", "i", body = OpLoad("i"))) }
    }

    @Test
    fun `a predicate that does not return a Boolean is refused`() {
        val identity = lambda("identity", "x", body = OpLoad("x"))
        val error = assertError<LambdaTypeRuntimeErrorException> { call("${lst}filter", list(n(1)), identity) }
        // The error names the native with "()" and gives the expected and actual result types.
        assertEquals(Triple("filter()", BooleanType, NumberType), Triple(error.fun_, error.expected, error.actual))
        val value = lambda("value", "k", "v", body = OpLoad("v"))
        // Map predicates get the same result-type check.
        assertEquals("anyMatch()", assertError<LambdaTypeRuntimeErrorException> { call("${mp}anyMatch", MapValue(mapOf(t("a") to n(1))), value) }.fun_)
    }

    @Test
    fun `a failing assertion throws and reports no step`() {
        val listener = Steps()
        val test = TestValue(listener)
        // A failing assertion throws instead of adding a step. The message is prefixed with the
        // custom text.
        val error = assertError<TestMethods.TestException> { call("${ts}assertEquals", test, n(1), n(2), t("sum")) }
        assertEquals("sum ==> Expect '1', got '2'.", error.message)
        // A Text argument is not accepted as true.
        assertError<TestMethods.TestException> { call("${ts}assertTrue", test, t("true")) }
        assertError<TestAssertFailExpectedRuntimeErrorException> { call("${ts}assertFails", test, lambda("fine", body = OpLiteral(1))) }
        val wrongCode = assertError<TestAssertFailExpectedRuntimeErrorException> { call("${ts}assertFailsWith", test, failing(), n(8)) }
        // The expected code 8 differs from the actual failure code 15.
        assertEquals(8 to 15, wrongCode.expectedCode to wrongCode.actualCode)
        assertEquals(emptyList<String>(), listener.steps)
    }

    @Test
    fun `a method native declared by a function proto gets its receiver before the arguments`() {
        // The body passes no arguments, yet the native gets the receiver 5 and then the argument
        // 2, giving 5 - 2 = 3.
        val body = OpInvoke(null, OpConst(BuiltinReference("${num}minus")), emptyList())
        val proto = FunctionProto(FunctionType("${num}minus", listOf(Parameter("other", number)), number, receiver = number), body)
        kernel.store(proto)

        assertEquals(n(3), runtime.runInvoke(n(5), runtime.runCreateFunction(proto), listOf(n(2)), emptyList()))
    }

    @Test
    fun `a plug-in function replaces the standard one of the same id`() {
        val id = "/Text::lang/core/length"
        // The registry is keyed by native id, and its entry takes precedence: "abc" gives 3 × 10 =
        // 30.
        NativeImplWithoutRuntimePlugin.registry[id] = NativeImplWithoutRuntime { args, _ -> NumberValue((args[0] as TextValue).value.length * 10) }
        try {
            assertEquals(n(30), call(id, t("abc")))
        } finally {
            // The registry outlives this test, so the entry is removed even when the assertion
            // fails.
            NativeImplWithoutRuntimePlugin.registry.remove(id)
        }
        // With the entry removed, the standard length returns.
        assertEquals(n(3), call(id, t("abc")))
    }
}
