/*
 * Walks an Op tree recursively and turns each node into a Value. Effects such as loads, stores,
 * invocations, state checks and object creation go to the IRuntime, while this class handles
 * conditionals, match selection and short-circuit boolean operators itself. evaluate is the public
 * entry around eval. OpInfo nodes report their location to the runtime before their inner op runs.
 * Chosen branches, matched cases, blocks and with-expressions run inside runtime.withBlockFrame
 * scopes.
 */
package com.valrenia.npl.lang

import com.valrenia.npl.lang.runtime.EvaluationException
import com.valrenia.npl.lang.runtime.IRuntime
import com.valrenia.npl.lang.runtime.NotAPartyRuntimeErrorException
import com.valrenia.npl.lang.runtime.VariableFrame

class Evaluator(val runtime: IRuntime) {
    fun evaluate(op: Op): Value {
        return try {
            eval(op)
        } catch (ex: EvaluationException) {
            // Errors already in runtime form are rethrown unchanged, so the generic handler below
            // does not wrap them a second time.
            throw ex
        } catch (ex: Exception) {
            // Any other failure, such as a ClassCastException from a failed cast in eval, is
            // converted by the runtime before it propagates.
            throw runtime.error(ex)
        }
    }

    private fun evalOpInfo(
        op: OpInfo,
        block: (Op) -> Value,
    ): Value {
        // The location is recorded before the inner op runs, so any failure inside it happens
        // while the runtime's current line is this op's.
        runtime.enterLine(op.location)
        return block(op.op)
    }

    /**
     * Yields BooleanValue(true) when a case applies to context. An else case always applies. A
     * value case applies only if its expression itself evaluates to true. A type case applies when
     * its type accepts context under exact matching.
     */
    private fun match(
        op: Op,
        context: Value,
    ): Value =
        when (op) {
            is OpInfo -> evalOpInfo(op) { match(it, context) }
            is OpElseMatchCase -> BooleanValue(true)
            is OpValueMatchCase -> eval(op.value)
            is OpTypeMatchCase -> BooleanValue(op.type.acceptsValue(context, TypeMatchMode.Exact))
            else -> eval(op)
        }

    internal fun eval(op: Op): Value {
        return when (op) {
            is OpNone -> UnitValue
            is OpConst -> op.value
            is OpLiteral -> op.toValue()
            is OpInfo -> evalOpInfo(op, ::eval)

            is OpSelf -> runtime.runSelf()

            is OpLoad -> runtime.runLoad(op.key)
            is OpStore -> runtime.runStore(op.key, eval(op.value), op.define)

            is OpGetValue -> runtime.runGetValue(eval(op.receiver), op.key)
            is OpPutValue -> runtime.runPutValue(eval(op.receiver), op.key, eval(op.value))

            is OpLoadProto -> runtime.runLoadProto(op.ref)

            is OpSetTime -> {
                // A non-DateTimeValue makes this cast throw, and evaluate turns that into a
                // runtime error.
                val time = eval(op.time) as DateTimeValue
                runtime.runSetTime(time)
            }

            is OpCheck -> runtime.runCheck(op.name, op.type, eval(op.value))
            is OpCheckState -> {
                val states = op.states.map { eval(it) as StateValue }
                runtime.runCheckState(states)
            }
            is OpAssert -> runtime.runAssert(eval(op.require), op.snippet)
            is OpBecome -> runtime.runBecome(op.state)
            is OpNotify -> {
                val notification = eval(op.notification)
                runtime.runNotify(notification, op.arguments.map { eval(it) }, op.resume)
            }
            is OpSelect -> {
                // The index in NotAPartyRuntimeErrorException is the position in op.parties, so a
                // non-party second entry reports index 1.
                val parties =
                    op.parties
                        .map { eval(it) }
                        .mapIndexed { index, value ->
                            (value as? PartyValue ?: throw NotAPartyRuntimeErrorException(index)).let { Agent.implicit to it }
                        }
                // Parties are evaluated before the receiver, and arguments after it, so side
                // effects happen in that order.
                val receiver = eval(op.receiver)
                runtime.runSelectInternal(
                    receiver,
                    op.action,
                    parties,
                    op.arguments.map { eval(it) },
                )
            }

            is OpInvoke -> {
                // A missing receiver is passed as null. Otherwise it is evaluated before the
                // callee and the arguments.
                val receiver = op.receiver?.let { eval(it) }
                val callee = eval(op.callee)
                runtime.runInvoke(receiver, callee, op.arguments.map { eval(it) }, op.typeArguments)
            }
            is OpResult -> runtime.runResult(eval(op.value))

            is OpRepeat -> runtime.runRepeat(op.preamble, op.condition, op.body)

            is OpCond -> {
                val condition = eval(op.condition) as BooleanValue

                // Only the chosen branch is evaluated, in its own block frame.
                val which = if (condition.value) op.consequent else op.alternate
                runtime.withBlockFrame { eval(which) }
            }
            is OpMatch -> {
                val matchValue = eval(op.matchExpr)

                // dropWhile stops at the first case whose test gives true, so firstOrNull yields
                // the earliest match. Tests of later cases are never evaluated. If no case
                // matches, the result is UnitValue.
                val matchedCase = op.cases.dropWhile { match(it, matchValue) != BooleanValue(true) }.firstOrNull()
                if (matchedCase != null) {
                    runtime.withBlockFrame { eval(matchedCase) }
                } else {
                    UnitValue
                }
            }
            is OpMatchCase -> eval(op.body)

            is OpChunk -> runtime.runChunk(op.body)
            is OpBlock -> runtime.withBlockFrame { eval(op.body) }

            is OpCreateProtocol -> {
                val arguments = op.arguments.map { eval(it) }
                val parties =
                    op.parties
                        .map { eval(it) }
                        .mapIndexed { index, value ->
                            (value as? PartyValue ?: throw NotAPartyRuntimeErrorException(index))
                        }
                runtime.runCreateProtocol(
                    eval(op.proto) as ProtocolProto,
                    parties,
                    eval(op.observers),
                    arguments,
                )
            }
            is OpCreateFunction -> runtime.runCreateFunction(eval(op.proto) as FunctionProto)
            is OpGetConst -> runtime.runGetConst(eval(op.proto) as ConstProto)
            is OpCreateNotification -> runtime.runCreateNotification(eval(op.proto) as NotificationProto)
            is OpCreateStruct ->
                runtime.runCreateStruct(
                    eval(op.proto) as StructProto,
                    op.values.mapValues { eval(it.value) },
                    op.typeArguments,
                )
            is OpCreateIdentifier -> runtime.runCreateIdentifier(eval(op.proto) as IdentifierProto)
            is OpWith -> {
                val receiver = eval(op.receiver) as StructValue

                // The receiver's slots are copied into the new frame first, so its field names can
                // be read as variables by the replacement value expressions.
                runtime.withBlockFrame { frame ->
                    frame.slots.putAll(receiver.slots)
                    runtime.runWith(receiver, op.values.mapValues { eval(it.value) })
                }
            }

            is OpEq -> runtime.runEq(eval(op.lhs), eval(op.rhs))
            is OpNe -> runtime.runNe(eval(op.lhs), eval(op.rhs))
            is OpOr ->
                eval(op.lhs).let {
                    // Short-circuit: a true lhs is returned as is, and rhs is never evaluated.
                    if (it == BooleanValue(true)) {
                        it
                    } else {
                        runtime.runOr(
                            it,
                            eval(op.rhs),
                        )
                    }
                }
            is OpAnd ->
                eval(op.lhs).let {
                    // Short-circuit: a false lhs is returned as is, and rhs is never evaluated.
                    if (it == BooleanValue(false)) {
                        it
                    } else {
                        runtime.runAnd(
                            it,
                            eval(op.rhs),
                        )
                    }
                }
        }
    }
}
