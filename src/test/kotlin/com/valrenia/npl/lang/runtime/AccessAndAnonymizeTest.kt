/*
 * Exercises two runtime operations on a committed IOU instance: changing the claims of a named
 * party or observer, and anonymizing stored fields. Each operation runs in a fresh transaction
 * opened as the issuer. The stored state is then read back from the kernel through a new
 * transaction, and the test checks the command that the last kernel proposal recorded. Access
 * changes return a boolean, and only a true result is committed. Anonymize must check every
 * replacement before any field is written.
 */
package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.Anonymize
import com.valrenia.npl.lang.BooleanValue
import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.ExternalOperation
import com.valrenia.npl.lang.MapValue
import com.valrenia.npl.lang.NumberValue
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.SetValue
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.Value
import com.valrenia.platform.storage.Transaction
import example.IOU
import example.iouProtos
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class AccessAndAnonymizeTest {
    private val issuer = party("issuer@example.com")
    private val payer = party("payer@example.com")
    private val auditor = party("auditor@example.com")
    private val newAccess = Claims(mapOf("email" to setOf("new@example.com")))
    /**
     * The kernel holds only the IOU prototypes. A fresh kernel is built for each test, so tests do
     * not see each other's commits.
     */
    private val kernel = kernelWith(*iouProtos().toTypedArray())
    /**
     * Creates the IOU with issuer and payer as parties, "auditor" as a named observer and 0 as the
     * single argument, which starts amountPaid at 0. It is committed at once so later transactions
     * can find it by id.
     */
    private val id =
        kernel.transaction(issuer).run {
            createProtocol(ProtoId.parse(IOU), listOf(issuer, payer), mapOf("auditor" to auditor), listOf(NumberValue(0))).also { commit() }
        }.id

    /**
     * Reads the latest committed state through a new transaction. The non-null assertion fails the
     * test if the instance is missing.
     */
    private fun stored() = kernel.getState(Transaction(), id, null)!!.value

    /**
     * Commits only when the change reports true, so a refused change adds no proposal.
     */
    private fun change(claims: Claims, partyName: String, isObserver: Boolean) =
        kernel.transaction(issuer).run { changeProtocolAccess(claims, id, partyName, isObserver, newAccess).also { if (it.value) commit() } }

    @Test
    fun `matching claims change a party's access, and the commit records the operation`() {
        // The payer's own claims match the payer entry, so the change succeeds.
        assertEquals(BooleanValue(true), change(payer.claims, "payer", false))

        assertEquals(newAccess, stored().parties().getValue("payer").claims)
        // The committed command is an external operation.
        val operation = kernel.proposals.last().command as ExternalOperation
        val claims = MapValue(mapOf(TextValue("email") to SetValue(setOf(TextValue("new@example.com")))))
        // Its arguments are the party name, the observer flag and the new claims, with the claims
        // converted to a map from text to a set of text.
        assertEquals(listOf("ChangeProtocolAccess", TextValue("payer"), BooleanValue(false), claims), listOf(operation.type) + operation.arguments)
    }

    @Test
    fun `an observer's access is changed among the observers, and claims that do not match change nothing`() {
        // With the observer flag set, the payer's claims do not match the auditor. The next line
        // uses the auditor's claims on the payer. Both return false, so nothing is committed and
        // the observers stay as created.
        assertEquals(BooleanValue(false), change(payer.claims, "auditor", true))
        assertEquals(BooleanValue(false), change(auditor.claims, "payer", false))
        assertEquals(mapOf("auditor" to auditor), stored().observers())

        // The auditor's own claims, used among the observers, do match.
        assertEquals(BooleanValue(true), change(auditor.claims, "auditor", true))

        assertEquals(newAccess, stored().observers().getValue("auditor").claims)
        // Changing an observer leaves the parties untouched.
        assertEquals(payer, stored().parties().getValue("payer"))
    }

    @Test
    fun `anonymize replaces fields and records the command`() {
        // A replacement maps field names to new values.
        val replacement = MapValue(mapOf(TextValue("amountPaid") to NumberValue(-1)))

        kernel.transaction(issuer).run { anonymize(id, listOf(replacement)).also { commit() } }

        assertEquals(NumberValue(-1), stored().frame.slots["amountPaid"])
        assertEquals(listOf(replacement), (kernel.proposals.last().command as Anonymize).replacements)
    }

    @Test
    fun `anonymize rejects an unknown field, a wrong type or a replacement that is not a map, before writing anything`() {
        val valid = MapValue(mapOf(TextValue("amountPaid") to NumberValue(-1)))
        // Every call puts a valid replacement before the bad one. Because amountPaid is still 0
        // afterwards, the bad entry is rejected before the valid one is applied.
        val anonymize = { replacement: Value -> kernel.transaction(issuer).run { anonymize(id, listOf(valid, replacement)).also { commit() } } }

        // The cases are, in order: a field the protocol lacks, a value of the wrong type for
        // amountPaid, and a replacement that is a text instead of a map.
        assertError<UnknownFieldAnonymizeRuntimeErrorException> { anonymize(MapValue(mapOf(TextValue("secret") to NumberValue(1)))) }
        assertError<InvalidAnonymizeArgumentTypeRuntimeErrorException> { anonymize(MapValue(mapOf(TextValue("amountPaid") to TextValue("none")))) }
        assertError<InvalidAnonymizeArgumentRuntimeErrorException> { anonymize(TextValue("amountPaid")) }
        assertEquals(NumberValue(0), stored().frame.slots["amountPaid"])
    }
}
