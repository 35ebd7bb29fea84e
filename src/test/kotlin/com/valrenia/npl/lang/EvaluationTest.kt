/*
 * Tests the evaluator by building Op trees by hand and running them on one Runtime, whose Session
 * is backed by an InMemoryKernel. The helpers fn, call, def, lit and run keep those trees short.
 * fn stores each FunctionProto in the same kernel the session uses, so the OpLoadProto it returns
 * can refer to it. JUnit builds a new instance for each test method by default, so variables made
 * with def last only across the run calls of one test. Failures are caught with assertError, and
 * the returned exception's name or requireId is then checked.
 */
package com.valrenia.npl.lang

import com.valrenia.npl.lang.FunctionProto.Capture
import com.valrenia.npl.lang.runtime.ArgumentArityRuntimeErrorException
import com.valrenia.npl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.npl.lang.runtime.AssertionFailedRuntimeErrorException
import com.valrenia.npl.lang.runtime.CallTypeRuntimeErrorException
import com.valrenia.npl.lang.runtime.EvaluationException
import com.valrenia.npl.lang.runtime.NonBooleanAssertionRuntimeErrorException
import com.valrenia.npl.lang.runtime.Runtime
import com.valrenia.npl.lang.runtime.Session
import com.valrenia.npl.lang.runtime.SessionConfiguration
import com.valrenia.npl.lang.runtime.UndefinedPropertyRuntimeErrorException
import com.valrenia.npl.lang.runtime.UndefinedVariableRuntimeErrorException
import com.valrenia.npl.lang.runtime.UnknownFieldSetRuntimeErrorException
import com.valrenia.npl.lang.runtime.assertError
import com.valrenia.platform.storage.InMemoryKernel
import com.valrenia.platform.storage.Transaction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import javax.naming.OperationNotSupportedException

class EvaluationTest {
    private val number = NumberType.typeInstanceRef()
    private val text = TextType.typeInstanceRef()
    /**
     * The session and runtime below take this same kernel, and the tests store their protos in it,
     * so OpLoadProto refers to protos stored here.
     */
    private val kernel = InMemoryKernel()
    private val session = Session(Transaction(), kernel, sessionConfiguration = SessionConfiguration())
    private val runtime = Runtime(session)

    /** Stores the function proto and gives the op that creates its value. */
    private fun fn(type: FunctionType, body: Op, capture: Capture = Capture.None, preamble: Op = OpNone, postamble: Op? = null): Op {
        // The proto is stored before its ref is taken, so the OpLoadProto on the next line names a
        // stored proto.
        val proto = FunctionProto(type, body, capture, preamble, postamble).also { kernel.store(it) }
        return OpCreateFunction(OpLoadProto(proto.toRef()))
    }

    /**
     * The receiver slot of OpInvoke is left null; the capture test passes a receiver op there
     * instead.
     */
    private fun call(callee: Op, vararg arguments: Op, typeArguments: List<TypeInstanceRef> = emptyList()) =
        OpInvoke(null, callee, arguments.toList(), typeArguments)

    /**
     * define = true introduces a variable, while a plain OpStore reassigns one, as with trace and
     * x below.
     */
    private fun def(name: String, value: Op) = OpStore(name, value, define = true)

    private fun lit(value: Any) = OpLiteral(value)

    private fun run(op: Op) = runtime.runOp(op)

    @Test
    fun `invocation binds arguments, runs preamble, body and postamble, returns early, and builds unions`() {
        run(def("trace", lit("none")))
        val body = OpChunk(listOf(OpCond(OpLoad("stop"), OpResult(OpLoad("trace"))), OpStore("trace", OpLoad("a")), lit("body")))
        val type = FunctionType("/test/f", listOf(Parameter("a", text), Parameter("stop", BooleanType.typeInstanceRef())), text)
        run(def("f", fn(type, body, Capture.All, OpStore("trace", lit("pre")), OpLoad("trace"))))

        // With stop false, the body sets trace to "x" and yields "body", yet the call returns "x",
        // the value of the postamble's load of trace.
        assertEquals(TextValue("x"), run(call(OpLoad("f"), lit("x"), lit(false))))
        // With stop true, the body returns trace early, and the preamble has just set it to "pre".
        assertEquals(TextValue("pre"), run(call(OpLoad("f"), lit("y"), lit(true))))
        assertEquals(TextValue("pre"), run(OpLoad("trace")))
        // A number given for the text parameter a is reported under the parameter's name.
        assertEquals("a", assertError<ArgumentRuntimeErrorException> { run(call(OpLoad("f"), lit(1), lit(true))) }.name)

        val union = OpLoadProto(UnionProto(UnionType("/test/NumberOrText", listOf(number, text))).also { kernel.store(it) }.toRef())
        // Invoking the union proto checks its argument: 1 matches the number member and comes back
        // unchanged, while true matches neither member.
        assertEquals(NumberValue(1), run(call(union, lit(1))))
        assertError<ArgumentRuntimeErrorException> { run(call(union, lit(true))) }
        assertError<CallTypeRuntimeErrorException> { run(call(lit(1))) }
    }

    @Test
    fun `structs, identifiers, enums and consts`() {
        val point = StructProto(StructType("/test/Point", listOf(Member("x", number), Member("y", number))))
        val color = EnumProto(EnumType("/test/Color", listOf("red", "green")))
        val id = IdentifierProto(IdentifierType("/test/Id"))
        kernel.store(point, color, id)
        val (pointProto, colorProto, idProto) = listOf(point, color, id).map { OpLoadProto(it.toRef()) }
        run(def("p", OpCreateStruct(pointProto, mapOf("x" to lit(1), "y" to lit(2)))))

        // No variable x exists in this test, so OpLoad("x") inside OpWith reads p's own x field,
        // and y becomes 1. The next assertion shows that p itself keeps y = 2.
        val moved = run(OpWith(OpLoad("p"), mapOf("y" to OpLoad("x"))))
        assertEquals(StructValue(point.type, mapOf("x" to NumberValue(1), "y" to NumberValue(1))), moved)
        assertEquals(NumberValue(2), run(OpGetValue(OpLoad("p"), "y")))
        assertError<UnknownFieldSetRuntimeErrorException> { run(OpWith(OpLoad("p"), mapOf("z" to lit(1)))) }
        assertError<ArgumentRuntimeErrorException> { run(OpCreateStruct(pointProto, mapOf("x" to lit("1"), "y" to lit(2)))) }
        val t = TypeParameter("/x/Box", "T")
        val box = OpLoadProto(StructProto(StructType("/x/Box", listOf(Member("item", t.typeInstanceRef())), typeParameters = listOf(t))).also { kernel.store(it) }.toRef())
        val boxOf = { item: Any -> run(OpCreateStruct(box, mapOf("item" to lit(item)), listOf(number))) }
        // With number as the type argument, item must be a number, so "x" is reported under the
        // member name "item".
        assertEquals("item", assertError<ArgumentRuntimeErrorException> { boxOf("x") }.name)
        assertEquals(NumberValue(1), (boxOf(1) as StructValue).slots["item"])

        val first = run(OpCreateIdentifier(idProto))
        // Each OpCreateIdentifier gives a new value, so two identifiers differ while sharing the
        // proto's type.
        assertNotEquals(first, run(OpCreateIdentifier(idProto)))
        assertEquals(id.type, first.type)
        assertEquals(EnumValue(color.type, "green"), run(OpGetValue(colorProto, "green")))
        assertError<UndefinedPropertyRuntimeErrorException> { run(OpGetValue(colorProto, "blue")) }
        assertEquals(NumberValue(42), run(OpGetConst(OpConst(ConstProto(ProtoId.parse("/test/answer"), NumberType, NumberValue(42))))))
    }

    @Test
    fun `match, repeat, block scopes, assertions, checks and time`() {
        val match = { value: Op ->
            val cases = listOf(OpTypeMatchCase(TextType, lit("text")), OpValueMatchCase(OpEq(value, lit(1)), lit("one")), OpElseMatchCase(lit("else")))
            run(OpMatch(value, cases))
        }
        // Cases are tried in order: "a" matches the type case, 1 the value case, and 2 falls
        // through to else.
        assertEquals(listOf("text", "one", "else"), listOf(lit("a"), lit(1), lit(2)).map { match(it).toString() })

        val step = OpCond(OpEq(OpLoad("i"), lit("0")), lit("1"), lit("2"))
        // Traced: i goes "0" to "1" to "2", and the loop stops at "2" after two passes. So last
        // ends as "1", i stays defined after the loop, and local, defined in the body, does not.
        val loop = OpRepeat(def("i", lit("0")), OpNe(OpLoad("i"), lit("2")), OpChunk(listOf(def("local", OpLoad("i")), OpStore("last", OpLoad("local")), OpStore("i", step))))
        assertEquals(UnitValue, run(OpChunk(listOf(def("last", lit("")), loop))))
        assertEquals(listOf(TextValue("2"), TextValue("1")), listOf(run(OpLoad("i")), run(OpLoad("last"))))
        assertError<UndefinedVariableRuntimeErrorException> { run(OpLoad("local")) }
        // Both an OpBlock and a taken OpCond branch scope their definitions, so b and c are
        // undefined afterwards.
        assertError<UndefinedVariableRuntimeErrorException> { run(OpChunk(listOf(OpBlock(def("b", lit(1))), OpLoad("b")))) }
        assertError<UndefinedVariableRuntimeErrorException> { run(OpChunk(listOf(OpCond(lit(true), def("c", lit(1))), OpLoad("c")))) }

        assertEquals(BooleanValue(true), run(OpAssert(lit(true), "holds")))
        assertError<NonBooleanAssertionRuntimeErrorException> { run(OpAssert(lit(1), "one")) }
        assertEquals(NumberValue(1), run(OpCheck("n", number, lit(1))))
        // OpCheck returns a matching value unchanged and reports a mismatch under the name it was
        // given.
        assertEquals("n", assertError<ArgumentRuntimeErrorException> { run(OpCheck("n", number, lit("1"))) }.name)

        val time = DateTimeValue(ZonedDateTime.of(2030, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC))
        // This subclass overrides runtimeTime with a var, so OpSetTime succeeds on it and moves
        // runtimeTime to the value's instant; on the plain runtime it throws
        // OperationNotSupportedException.
        val clocked = object : Runtime(session) { override var runtimeTime: Instant = Instant.EPOCH }
        assertEquals(time, clocked.runOp(OpSetTime(OpConst(time))))
        assertEquals(time.value.toInstant(), clocked.runtimeTime)
        assertError<OperationNotSupportedException> { run(OpSetTime(OpConst(time))) }
    }

    @Test
    fun `an error inside a function keeps its message, location and call stack`() {
        val failing = fn(FunctionType("/test/fail", emptyList()), OpInfo(Location("fail.npl", 3), OpLoad("missing")))
        val outer = fn(FunctionType("/test/outer", emptyList()), OpInfo(Location("outer.npl", 5), call(failing)))

        // The failure is two calls deep: main.npl calls outer, which calls the failing function.
        val error = assertThrows<EvaluationException> { run(OpBlock(OpInfo(Location("main.npl", 9), call(outer)))) }

        assertInstanceOf(UndefinedVariableRuntimeErrorException::class.java, error.cause)
        assertEquals("Variable 'missing' is not defined", error.message)
        assertEquals(Location("fail.npl", 3), error.location)
        // The call stack lists the innermost frame first and ends with the root frame.
        assertEquals(listOf("/test/fail (fail.npl:3)", "/test/outer (outer.npl:5)", "<root> (main.npl:9)"), error.callstack.map { it.toString() })
        // After the failure, the shared runtime's stack is back to one frame.
        assertEquals(1, runtime.callstack().size)
    }

    @Test
    fun `arity allows missing optional parameters and collects varargs into a list`() {
        // b is optional, so one or two arguments pass, while none, or three, fail the arity check.
        val optional = fn(FunctionType("/test/optional", listOf(Parameter("a", number), Parameter("b", text, optional = true)), number), OpLoad("a"))
        assertEquals(NumberValue(1), run(call(optional, lit(1))))
        assertEquals(NumberValue(1), run(call(optional, lit(1), lit("b"))))
        assertError<ArgumentArityRuntimeErrorException> { run(call(optional)) }
        assertError<ArgumentArityRuntimeErrorException> { run(call(optional, lit(1), lit("b"), lit("c"))) }

        val type = FunctionType("/test/vararg", listOf(Parameter("a", number), Parameter("rest", text)), ListType(text).typeInstanceRef(), isVararg = true)
        val vararg = fn(type, OpLoad("rest"))
        // The last parameter collects every argument after a into a list of text.
        assertEquals(ListValue(listOf(TextValue("x"), TextValue("y"))), run(call(vararg, lit(1), lit("x"), lit("y"))))
        val empty = run(call(vararg, lit(1))) as ListValue
        // With no trailing arguments, rest is an empty list that still carries text as its element
        // type.
        assertEquals(emptyList<Value>() to text, empty.value to empty.elementType)
        assertError<ArgumentArityRuntimeErrorException> { run(call(vararg)) }
        // Each collected argument is checked, and a number among them is reported under "rest".
        assertEquals("rest", assertError<ArgumentRuntimeErrorException> { run(call(vararg, lit(1), lit("x"), lit(2))) }.name)
    }

    @Test
    fun `functions capture nothing, the live frame or frozen lexicals, and this for a receiver`() {
        run(def("x", lit("before")))
        // f0 captures nothing, f1 the live frame, and f2 only x, frozen when the function value is
        // created.
        listOf(Capture.None, Capture.All, Capture.Lexicals(listOf("x"))).forEachIndexed { i, capture ->
            run(def("f$i", fn(FunctionType("/test/f$i", emptyList(), text), OpLoad("x"), capture)))
        }
        run(OpStore("x", lit("after")))

        // After x changes to "after", f0 cannot see x, f1 reads "after", and f2 still reads
        // "before".
        assertError<UndefinedVariableRuntimeErrorException> { run(call(OpLoad("f0"))) }
        assertEquals(TextValue("after"), run(call(OpLoad("f1"))))
        assertEquals(TextValue("before"), run(call(OpLoad("f2"))))

        val protocol = ProtocolType("/test/P", emptyList(), emptyList(), emptyList(), TypeRef.unitValue).typeInstanceRef()
        val self = ProtocolReferenceValue(ProtocolId.randomUUID(), ProtoRef(protocol.resolved))
        run(def("this", OpConst(self)))
        run(def("method", fn(FunctionType("/test/method", emptyList(), protocol, receiver = protocol), OpSelf)))
        run(def("plain", fn(FunctionType("/test/plain", emptyList(), protocol), OpSelf)))

        // A function with a receiver type resolves OpSelf to the this defined above, while one
        // without a receiver finds no this.
        assertEquals(self, run(call(OpLoad("method"))))
        assertError<UndefinedVariableRuntimeErrorException> { run(call(OpLoad("plain"))) }
        val other = self.copy(id = ProtocolId.randomUUID())
        // An explicit receiver op in OpInvoke binds this to other instead of the defined this.
        assertEquals(other, run(OpInvoke(OpConst(other), OpLoad("method"), emptyList())))
    }

    @Test
    fun `the result is checked against the declared type with type arguments substituted`() {
        val t = TypeParameter("/test/identity", "T")
        val identity = fn(FunctionType("/test/identity", listOf(Parameter("v", t.typeInstanceRef())), t.typeInstanceRef(), typeParameters = listOf(t)), OpLoad("v"))
        // T is replaced by text both for the parameter and for the result, so a number argument
        // fails.
        assertEquals(TextValue("a"), run(call(identity, lit("a"), typeArguments = listOf(text))))
        assertError<ArgumentRuntimeErrorException> { run(call(identity, lit(1), typeArguments = listOf(text))) }

        val u = TypeParameter("/test/one", "T")
        val one = fn(FunctionType("/test/one", emptyList(), u.typeInstanceRef(), typeParameters = listOf(u)), lit(1))
        assertEquals(NumberValue(1), run(call(one, typeArguments = listOf(number))))
        // The body yields 1 while T is text, so the result check fails under the function's own
        // name.
        assertEquals("/test/one", assertError<ArgumentRuntimeErrorException> { run(call(one, typeArguments = listOf(text))) }.name)
    }

    @Test
    fun `a match with no case taken runs no body and gives Unit`() {
        run(def("hit", lit(false)))
        val cases = listOf(OpTypeMatchCase(TextType, OpStore("hit", lit(true))), OpValueMatchCase(lit(false), OpStore("hit", lit(true))))

        // 1 is not text and the value case's condition is false, so neither body runs and hit
        // stays false.
        assertEquals(UnitValue, run(OpMatch(lit(1), cases)))
        assertEquals(BooleanValue(false), run(OpLoad("hit")))
    }

    @Test
    fun `a failing assertion names the function, or the action or constructor it runs in`() {
        val check = fn(FunctionType("/test/check", emptyList()), OpAssert(lit(false), "x > 0"))
        val requireId = { op: Op -> assertError<AssertionFailedRuntimeErrorException> { run(op) }.requireId }

        // requireId is the function name, ": " and the assertion message.
        assertEquals("/test/check: x > 0", requireId(call(check)))
        val action = DispatchElement("/test/P/act", ElementType.Action, null)
        runtime.enterStackFrame(action)
        // Inside an action frame the action's name is prefixed, joined to the function name by
        // "/".
        assertEquals("/test/P/act/check: x > 0", requireId(call(check)))
        runtime.enterStackFrame(DispatchElement("/test/P", ElementType.Constructor, null))
        // An assertion made directly in a constructor frame, outside any function, is named after
        // the constructor alone.
        assertEquals("/test/P: y", requireId(OpAssert(lit(false), "y")))
    }
}
