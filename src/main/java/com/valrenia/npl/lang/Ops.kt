/*
 * Defines the op tree that compiled code is held in. Op is a sealed hierarchy of immutable data
 * nodes, one for each kind of operation: loading and storing variables, reading and writing
 * fields, invoking functions, creating protocols, structs and other values, control flow, and
 * boolean and equality tests. Nodes hold child ops rather than computed values, so running code
 * means walking the tree. OpInfo wraps a node with its source location, and the OpMatchCase
 * subclasses serve as the cases of OpMatch.
 */
package com.valrenia.npl.lang

import java.math.BigDecimal

/**
 * A node of a compiled op tree, evaluated by [Evaluator].
 */
sealed class Op

/**
 * Stands for an absent op; it is the default for optional children such as OpCond's alternate.
 */
object OpNone : Op()

data class OpConst(val value: Value) : Op()

/**
 * A literal of the source: a boolean, a text or a number.
 */
data class OpLiteral(val literal: Any) : Op() {
    /**
     * Numbers are converted through their text form, so the Double 0.1 becomes exactly 0.1 rather
     * than its binary expansion. A literal that is not a Boolean, String or Number throws
     * IllegalStateException.
     */
    fun toValue(): Value =
        when (literal) {
            is Boolean -> BooleanValue(literal)
            is String -> TextValue(literal)
            is Number -> NumberValue(BigDecimal(literal.toString()))
            else -> error("Invalid literal '$literal'")
        }
}

/**
 * Records the source [location] of the wrapped [op].
 */
data class OpInfo(val location: Location, val op: Op) : Op()

object OpSelf : Op()

data class OpLoad(val key: String) : Op()

data class OpStore(val key: String, val value: Op, val define: Boolean = false) : Op()

data class OpGetValue(val receiver: Op, val key: String) : Op()

data class OpPutValue(val receiver: Op, val key: String, val value: Op) : Op()

data class OpLoadProto(val ref: ProtoRef) : Op()

data class OpSetTime(val time: Op) : Op()

data class OpCheck(val name: String, val type: TypeInstanceRef, val value: Op) : Op()

data class OpCheckState(val states: List<Op>) : Op()

data class OpAssert(val require: Op, val snippet: String) : Op()

data class OpBecome(val state: String) : Op()

data class OpNotify(val notification: Op, val arguments: List<Op>, val resume: String? = null) : Op()

data class OpSelect(val receiver: Op, val action: String, val parties: List<Op>, val arguments: List<Op>) : Op()

data class OpInvoke(
    val receiver: Op?,
    val callee: Op,
    val arguments: List<Op>,
    val typeArguments: List<TypeInstanceRef> = emptyList(),
) : Op()

data class OpResult(val value: Op) : Op()

data class OpRepeat(val preamble: Op, val condition: Op, val body: Op) : Op()

/**
 * Because the alternate defaults to OpNone, a condition without an else branch needs no explicit
 * alternate.
 */
data class OpCond(val condition: Op, val consequent: Op, val alternate: Op = OpNone) : Op()

data class OpMatch(val matchExpr: Op, val cases: List<Op>) : Op()

/**
 * A case of [OpMatch]: it is taken when its match yields true, and then its [body] runs.
 */
sealed class OpMatchCase : Op() {
    abstract val body: Op
}

data class OpElseMatchCase(override val body: Op) : OpMatchCase()

data class OpValueMatchCase(val value: Op, override val body: Op) : OpMatchCase()

/**
 * Holds a resolved Type rather than a TypeInstanceRef, unlike OpCheck.
 */
data class OpTypeMatchCase(val type: Type, override val body: Op) : OpMatchCase()

data class OpChunk(val body: List<Op>) : Op()

data class OpBlock(val body: Op) : Op()

data class OpCreateProtocol(val proto: Op, val parties: List<Op>, val observers: Op, val arguments: List<Op>) : Op()

data class OpCreateFunction(val proto: Op) : Op()

data class OpGetConst(val proto: Op) : Op()

data class OpCreateNotification(val proto: Op) : Op()

data class OpCreateStruct(
    val proto: Op,
    val values: Map<String, Op>,
    val typeArguments: List<TypeInstanceRef> = emptyList(),
) : Op()

data class OpCreateIdentifier(val proto: Op) : Op()

data class OpWith(val receiver: Op, val values: Map<String, Op>) : Op()

data class OpEq(val lhs: Op, val rhs: Op) : Op()

data class OpNe(val lhs: Op, val rhs: Op) : Op()

data class OpOr(val lhs: Op, val rhs: Op) : Op()

data class OpAnd(val lhs: Op, val rhs: Op) : Op()
