/*
 * Tests the lifecycle of IOU instances through RuntimeTransaction: creation, exercising actions,
 * and the checks that reject a call before anything is committed. Each test uses a fresh in-memory
 * kernel holding the IOU prototypes plus four extra payer-only actions that trigger specific
 * failures or results. Most calls open a transaction as the issuer or the payer, run one operation
 * and commit. State and versions are read back from the kernel, and commands from its proposals.
 * The stored version starts at 0 and goes up by one with each committed action, and an action must
 * be given the current version.
 */
package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.ActionProto
import com.valrenia.npl.lang.Agent
import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.CreateProtocol
import com.valrenia.npl.lang.DateTimeValue
import com.valrenia.npl.lang.MultiAgent
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.Op
import com.valrenia.npl.lang.OpBecome
import com.valrenia.npl.lang.OpChunk
import com.valrenia.npl.lang.OpConst
import com.valrenia.npl.lang.OpLiteral
import com.valrenia.npl.lang.OpNone
import com.valrenia.npl.lang.OpPutValue
import com.valrenia.npl.lang.OpResult
import com.valrenia.npl.lang.OpSelf
import com.valrenia.npl.lang.PartyValue
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.SelectAction
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.TypeRef
import com.valrenia.platform.storage.Transaction
import example.IOU
import example.iouProtos
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.time.ZoneOffset
import java.time.ZonedDateTime

class RuntimeTransactionTest {
    private val issuer = party("issuer@example.com")
    private val payer = party("payer@example.com")

    /**
     * Every extra action belongs to the IOU prototype path, is open only to the payer, takes no
     * parameters and returns text. Its body runs the given ops in order, and by default it has no
     * expiry.
     */
    private fun action(name: String, vararg updates: Op, validUntil: Op = OpNone) =
        ActionProto(
            ActionType("$IOU/$name", emptyList(), listOf("payer" to false), TypeRef.textValue),
            OpChunk(updates.toList()),
            validUntil = validUntil,
        )

    /**
     * Reopen moves back to unpaid, scribble writes text into the number field amountPaid, greet
     * returns "hello", and late expired at a fixed date long past.
     */
    private val kernel =
        kernelWith(
            *iouProtos().toTypedArray(),
            action("reopen", OpBecome("unpaid")),
            action("scribble", OpPutValue(OpSelf, "amountPaid", OpLiteral("lots"))),
            action("greet", OpResult(OpLiteral("hello"))),
            action("late", validUntil = OpConst(DateTimeValue(ZonedDateTime.of(2000, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC)))),
        )

    /**
     * Parties default to issuer and payer, and the initial amountPaid is 0. The instance is
     * committed before it is returned.
     */
    private fun createIou(vararg parties: PartyValue = arrayOf(issuer, payer)) =
        kernel.transaction(issuer).run { createProtocol(ProtoId.parse(IOU), parties.toList(), args = listOf(NumberValue(0))).also { commit() } }

    /**
     * Creates a new IOU on every call and pays it at the given version.
     */
    private fun pay(amount: Int, version: Long? = 0) =
        kernel.transaction(payer).run { exerciseAction(createIou().id, version, "pay", listOf(NumberValue(amount))).also { commit() } }

    @Test
    fun `createProtocol stores a new instance in its initial state`() {
        val iou = createIou()

        val state = kernel.getState(Transaction(), iou.id, null)!!
        assertEquals("unpaid", state.value.state.name)
        assertEquals(mapOf("issuer" to issuer, "payer" to payer), state.value.parties())
        assertEquals(NumberValue(0), state.value.frame.slots["amountPaid"])
        // A newly created instance starts at version 0.
        assertEquals(0, state.version)
        // Creating the IOU leaves exactly one proposal, holding a CreateProtocol command.
        assertEquals(CreateProtocol::class, kernel.proposals.single().command::class)
    }

    @Test
    fun `exerciseAction updates the field and state, and commit stores the next version`() {
        val iou = createIou()
        kernel.transaction(payer).run {
            // Paying 100 at version 0 moves the IOU to paid and stores version 1.
            exerciseAction(iou.id, 0, "pay", listOf(NumberValue(100)))
            commit()
        }

        // Greet runs at version 1 but is not committed. It returns the action's result rather than
        // a state, so the stored version stays 1.
        val state = kernel.transaction(payer).run { exerciseAction(iou.id, 1, "greet") }

        assertEquals(TextValue("hello"), state)
        val stored = kernel.getState(Transaction(), iou.id, null)!!
        // The last proposal's command is therefore the committed pay.
        assertEquals(listOf("paid", "1", "100"), listOf(stored.value.state.name, stored.version.toString(), stored.value.frame.slots["amountPaid"].toString()))
        assertTrue(kernel.proposals.last().command is SelectAction)
    }

    @Test
    fun `creation checks the prototype, the parties and their claims`() {
        // The prototype id names nothing in the kernel.
        assertError<UnknownPrototypeRuntimeErrorException> { kernel.transaction(issuer).createProtocol(ProtoId.parse("/example/Nothing"), listOf(issuer)) }
        // One party where the IOU needs two.
        assertError<PartyArityRuntimeErrorException> { createIou(issuer) }
        // A party whose claims lack an email claim is rejected.
        val tokenParty = PartyValue(Claims(mapOf("iss" to setOf("x"))))
        assertError<InvalidClaimsRuntimeErrorException> { createIou(issuer, tokenParty) }
    }

    @Test
    fun `the caller is resolved from the claims against the action's parties`() {
        val iou = createIou()

        // The issuer's claims match no party allowed to pay.
        assertError<MultiAgentResolutionRuntimeErrorException> { kernel.transaction(issuer).exerciseAction(iou.id, 0, "pay", listOf(NumberValue(1))) }
        // The caller names the issuer, but pay belongs to the payer.
        assertError<InvalidCallerRuntimeErrorException> { kernel.transaction(payer, caller = "issuer").exerciseAction(iou.id, 0, "pay", listOf(NumberValue(1))) }
        // Naming the payer as caller resolves to an allowed party.
        assertEquals(TextValue("hello"), kernel.transaction(payer, caller = "payer").exerciseAction(iou.id, 0, "greet"))
    }

    @Test
    fun `a failing requirement names the action`() {
        // Paying 0 fails a requirement of pay, and the message names the pay action.
        val error = assertThrows<EvaluationException> { pay(0) }

        assertTrue(error.cause is AssertionFailedRuntimeErrorException)
        assertTrue(error.message!!.contains("$IOU/pay"), error.message)
    }

    @Test
    fun `actions check state, validity, field types, version and name`() {
        val iou = createIou()
        // After this commit the IOU is paid at version 1; each check below is a separate
        // transaction that is never committed.
        kernel.transaction(payer).run { exerciseAction(iou.id, 0, "pay", listOf(NumberValue(5))).also { commit() } }
        val exercise = { action: String, version: Long -> kernel.transaction(payer).exerciseAction(iou.id, version, action, listOf()) }

        // Pay with no arguments fails on arity before any state check. The next line gives an
        // argument, so it fails because the IOU is no longer unpaid.
        assertError<ArgumentArityRuntimeErrorException> { exercise("pay", 1) }
        assertError<IllegalProtocolStateRuntimeErrorException> { kernel.transaction(payer).exerciseAction(iou.id, 1, "pay", listOf(NumberValue(5))) }
        // Reopen tries to leave paid, a final state.
        assertError<IllegalFinalStateTransitionRuntimeErrorException> { exercise("reopen", 1) }
        // Late is past its fixed expiry.
        assertError<ActionValidityExpiredRuntimeErrorException> { exercise("late", 1) }
        // Scribble puts text into amountPaid, a number field.
        assertError<ArgumentRuntimeErrorException> { exercise("scribble", 1) }
        // Version 0 is stale once the stored version is 1.
        assertError<ConcurrentModificationRuntimeErrorException> { exercise("greet", 0) }
        val runtime = Runtime(Session(Transaction(), kernel, sessionConfiguration = SessionConfiguration()), MultiAgent("user", payer.claims))
        // Calling the runtime directly with the instance captured at creation and version 0 hits
        // the same version check.
        assertError<ConcurrentModificationRuntimeErrorException> { runtime.runSelectInternal(iou, "greet", listOf(Agent.implicit to payer), listOf(), 0) }
        // The IOU has no action by this name.
        assertError<UndefinedActionRuntimeErrorException> { exercise("forgive", 1) }
    }

    @Test
    fun `commit without a command is refused`() {
        // A transaction that ran no operation has no command, and committing it throws.
        assertThrows<IllegalStateException> { kernel.transaction(issuer).commit() }
    }
}
