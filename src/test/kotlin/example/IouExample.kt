/*
 * Defines the protos of a two-party IOU protocol and, in main, runs it on an in-memory kernel. The
 * issuer creates an instance with amountPaid 0 and commits; then the payer exercises pay with 100
 * in a second transaction, and the stored state is read back and printed. pay only passes its
 * state check while the protocol is unpaid, so the order of the two transactions matters.
 * BuiltinsTest stores the same list for its protocol tests.
 */
package example

import com.valrenia.npl.lang.ActionProto
import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.Member
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.NumberType
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.OpAssert
import com.valrenia.npl.lang.OpBecome
import com.valrenia.npl.lang.OpCheckState
import com.valrenia.npl.lang.OpChunk
import com.valrenia.npl.lang.OpConst
import com.valrenia.npl.lang.OpGetValue
import com.valrenia.npl.lang.OpLiteral
import com.valrenia.npl.lang.OpLoad
import com.valrenia.npl.lang.OpNe
import com.valrenia.npl.lang.OpPutValue
import com.valrenia.npl.lang.OpSelf
import com.valrenia.npl.lang.Parameter
import com.valrenia.npl.lang.Proto
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.StateModifier
import com.valrenia.npl.lang.StateValue
import com.valrenia.npl.lang.StatesProto
import com.valrenia.npl.lang.StatesType
import com.valrenia.npl.lang.runtime.RuntimeTransaction
import com.valrenia.npl.lang.runtime.SessionConfiguration
import com.valrenia.platform.storage.InMemoryKernel
import com.valrenia.platform.storage.Transaction

/**
 * The prefix of the ids of the States type, the pay action and the PartyId enum.
 */
const val IOU = "/example/Iou"

/**
 * The protos of `protocol[issuer, payer] Iou(var amountPaid: Number)` with the states unpaid (initial) and paid (final),
 * and the action `payer pay(amount: Number)` that requires a non-zero amount, stores it and becomes paid.
 */
fun iouProtos(): List<Proto<*>> {
    val number = NumberType.typeInstanceRef()
    // allStates returns the states in this order.
    val states = StatesType("$IOU/States", listOf(StateValue("unpaid", StateModifier.INITIAL), StateValue("paid", StateModifier.FINAL)))
    // amountPaid is both a constructor parameter and a stored member. The party names are in the
    // order in which parties are passed at creation.
    val type = ProtocolType(IOU, listOf(Parameter("amountPaid", number)), listOf(Member("amountPaid", number)), listOf("issuer", "payer"), states.typeInstanceRef())
    // The first element lists "pay" as the protocol's action.
    return listOf(ProtocolProto(type, OpConst(StatesProto(states)), listOf("pay")), payProto())
}

/**
 * pay runs its steps in order: it requires the unpaid state, refuses an amount of 0, stores the
 * amount, and becomes paid.
 */
private fun payProto(): ActionProto =
    ActionProto(
        ActionType("$IOU/pay", listOf(Parameter("amount", NumberType.typeInstanceRef())), listOf("payer" to false)),
        OpChunk(
            listOf(
                OpCheckState(listOf(OpGetValue(OpSelf, "unpaid"))),
                OpAssert(OpNe(OpLoad("amount"), OpLiteral(0)), "amount != 0"),
                OpPutValue(OpSelf, "amountPaid", OpLoad("amount")),
                OpBecome("paid"),
            ),
        ),
    )

fun main() {
    val kernel = InMemoryKernel()
    kernel.store(*iouProtos().toTypedArray())
    val issuer = PartyValue(Claims(mapOf("email" to setOf("issuer@example.com"))))
    val payer = PartyValue(Claims(mapOf("email" to setOf("payer@example.com"))))

    val create = RuntimeTransaction.create(Transaction(), kernel, MultiAgent("issuer", issuer.claims), SessionConfiguration())
    val iou = create.createProtocol(ProtoId.parse(IOU), listOf(issuer, payer), args = listOf(NumberValue(0)))
    create.commit()

    val pay = RuntimeTransaction.create(Transaction(), kernel, MultiAgent("payer", payer.claims), SessionConfiguration())
    pay.exerciseAction(iou.id, 0, "pay", listOf(NumberValue(100)))
    pay.commit()

    // Reads through a fresh Transaction after both commits. The !! throws if no state was stored.
    val state = kernel.getState(Transaction(), iou.id, null)!!
    println("amountPaid=${state.value.frame.slots["amountPaid"]} state=${state.value.state} version=${state.version}")
}
