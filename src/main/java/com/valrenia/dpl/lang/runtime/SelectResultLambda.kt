/*
 * Executes one action call in a frame: checks argument count, binds external party names to agent
 * values, type-checks and binds converted arguments, then runs preamble, guards and updates in a
 * dispatch scope keyed by the protocol state's id. Updates yield UnitValue unless an EvalReturn
 * supplies a value.
 */
package com.valrenia.dpl.lang.runtime

import com.valrenia.dpl.lang.ActionProto
import com.valrenia.dpl.lang.ActionType
import com.valrenia.dpl.lang.Creator
import com.valrenia.dpl.lang.ElementType
import com.valrenia.dpl.lang.PartyValue
import com.valrenia.dpl.lang.ProtocolState
import com.valrenia.dpl.lang.UnitValue
import com.valrenia.dpl.lang.Value

internal class SelectResultLambda(
    private val runtime: Runtime,
    private val actionProto: ActionProto,
    private val arguments: List<Value>,
    private val agentPartyValues: List<PartyValue>,
    private val protocolState: ProtocolState,
) : (VariableFrame) -> Value {
    override fun invoke(selectResultFrame: VariableFrame): Value {
        val actionType = actionProto.type as ActionType

        runtime.checkArity(actionType.parameters, arguments, ::ArgumentArityRuntimeErrorException)

        if (!actionType.unanimous) {
            // Exactly one external party is bound to the sole agent value; single() throws unless
            // agentPartyValues has one element, and with zero or several external parties nothing
            // is stored.
            actionType.actionParties().singleOrNull { it.second }?.let { (name, _) ->
                selectResultFrame.store(name, agentPartyValues.single())
            }
        } else {
            // Parties and agents pair by position, zip drops any extras, and only external parties
            // are stored.
            actionType.actionParties().zip(agentPartyValues).forEach { (party, value) ->
                val (name, external) = party
                if (external) {
                    selectResultFrame.store(name, value)
                }
            }
        }
        for ((p, a) in actionType.parameters.zip(arguments)) {
            Creator.checkType(p.first, p.second, a)
            selectResultFrame.store(p.first, Creator.convertValue(p.second, a))
        }

        return runtime.withDispatch(
            actionType.name,
            ElementType.Action,
            protocolState.value.id,
        ) {
            runtime.runOp(actionProto.preamble)
            runtime.runOp(actionProto.guards)
            try {
                runtime.runOp(actionProto.updates)
                UnitValue
            } catch (ret: EvalReturn) {
                ret.value
            }
        }
    }
}
