/*
 * Defines a loan protocol in code and runs it on an in-memory kernel whose clock is fixed, to
 * check notifications, deadline tasks and breaches. Repay is an obligation valid until the loan's
 * due field and is allowed only while the loan is open; missing the deadline runs the breach,
 * which moves the loan to defaulted. Creating the loan registers a task at the deadline. The task
 * is cancelled when repay runs, runs the breach through runTask, or is skipped when the deadline
 * has already passed. The lender's actions raise two notifications, one tagged "multinode" and one
 * plain, and two misuse cases check the argument checks. Each test reads the resulting proposals
 * and tasks back from the kernel.
 */
package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.ActionProto
import com.valrenia.npl.lang.ActionType
import com.valrenia.npl.lang.DateTimeType
import com.valrenia.npl.lang.DateTimeValue
import com.valrenia.npl.lang.ExecuteTasksCommand
import com.valrenia.npl.lang.FunctionType
import com.valrenia.npl.lang.Member
import com.valrenia.npl.lang.NotificationProto
import com.valrenia.npl.lang.NotificationType
import com.valrenia.npl.lang.Op
import com.valrenia.npl.lang.OpBecome
import com.valrenia.npl.lang.OpConst
import com.valrenia.npl.lang.OpCreateNotification
import com.valrenia.npl.lang.OpGetValue
import com.valrenia.npl.lang.OpLiteral
import com.valrenia.npl.lang.OpLoadProto
import com.valrenia.npl.lang.OpNotify
import com.valrenia.npl.lang.OpSelf
import com.valrenia.npl.lang.Parameter
import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtoRef
import com.valrenia.npl.lang.ProtocolId
import com.valrenia.npl.lang.ProtocolProto
import com.valrenia.npl.lang.ProtocolType
import com.valrenia.npl.lang.StateModifier
import com.valrenia.npl.lang.StateValue
import com.valrenia.npl.lang.StatesProto
import com.valrenia.npl.lang.StatesType
import com.valrenia.npl.lang.TextType
import com.valrenia.platform.storage.Transaction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset

/**
 * A loan whose borrower must repay before its due date, or it becomes defaulted; the lender may remind or warn.
 */
class ObligationsTest {
    private val lender = party("lender@example.com")
    private val borrower = party("borrower@example.com")
    /**
     * A fixed instant, so deadlines are computed against a known time and not the wall clock.
     */
    private val now = Instant.parse("2026-01-01T00:00:00Z")
    private val kernel = kernelWith()

    init {
        // One initial state, open, and two final states: repaid and defaulted.
        val states = listOf(StateValue("open", StateModifier.INITIAL), StateValue("repaid", StateModifier.FINAL), StateValue("defaulted", StateModifier.FINAL))
        // The constructor parameter due is also kept as a member, so actions can read it through
        // self. Lender and borrower are the parties.
        val type = ProtocolType(LOAN, listOf(Parameter("due", DateTimeType.typeInstanceRef())), listOf(Member("due", DateTimeType.typeInstanceRef())), listOf("lender", "borrower"), StatesType("$LOAN/States", states).typeInstanceRef())
        // Repay is the borrower's obligation. It is valid until self.due, allowed only in open,
        // and breaching it moves the loan to defaulted. The other actions are the lender's: remind
        // passes the due date to Reminder, warn passes text to Warning, misuse notifies with a
        // plain text instead of a notification, and misnotify passes text where Reminder expects a
        // date-time. Only Reminder carries the "multinode" tag.
        kernel.store(
            ProtocolProto(type, OpConst(StatesProto(type.states.resolved as StatesType)), listOf("repay", "remind")),
            ActionProto(ActionType("$LOAN/repay", emptyList(), listOf("borrower" to false)), OpBecome("repaid"), listOf("open"), validUntil = OpGetValue(OpSelf, "due"), obligation = true, breached = OpBecome("defaulted")),
            action("remind", OpNotify(notification("Reminder"), listOf(OpGetValue(OpSelf, "due")))),
            action("warn", OpNotify(notification("Warning"), listOf(OpLiteral("late")))),
            action("misuse", OpNotify(OpLiteral("Reminder"), emptyList())),
            action("misnotify", OpNotify(notification("Reminder"), listOf(OpLiteral("tomorrow")))),
            NotificationProto(NotificationType("$LOAN/Reminder", FunctionType("$LOAN/Reminder", listOf(Parameter("due", DateTimeType.typeInstanceRef()))), listOf("multinode"))),
            NotificationProto(NotificationType("$LOAN/Warning", FunctionType("$LOAN/Warning", listOf(Parameter("text", TextType.typeInstanceRef()))))),
        )
        // Sets the kernel clock used to compare deadlines; runTask below moves it forward.
        kernel.time = now
    }

    /**
     * Builds a lender-only action with no parameters, whose body is the given op.
     */
    private fun action(name: String, updates: Op) = ActionProto(ActionType("$LOAN/$name", emptyList(), listOf("lender" to false)), updates)

    private fun notification(name: String) = OpCreateNotification(OpLoadProto(ProtoRef("$LOAN/$name")))

    /**
     * The due instant is passed in UTC as the loan's only argument.
     */
    private fun createLoan(due: Instant, transaction: RuntimeTransaction) =
        transaction.createProtocol(ProtoId.parse(LOAN), listOf(lender, borrower), args = listOf(DateTimeValue(due.atZone(ZoneOffset.UTC))))

    private fun stored(id: ProtocolId) = kernel.getState(Transaction(), id, null)!!

    @Test
    fun `a notification of an action is recorded and committed, and its arguments are checked`() {
        // Due in 60 seconds, so no breach runs at creation.
        val id = kernel.transaction(lender).run { createLoan(now.plusSeconds(60), this).also { commit() } }.id
        // Version 0 is the version just created; committing remind makes the loan's version 1.
        kernel.transaction(lender).run { exerciseAction(id, 0, "remind").also { commit() } }

        val notification = kernel.proposals.last().notifications.single()
        // The notification records its prototype, the loan it came from and the due date read from
        // the loan.
        assertEquals(listOf(ProtoId.parse("$LOAN/Reminder"), id, DateTimeValue(now.plusSeconds(60).atZone(ZoneOffset.UTC))), listOf(notification.protoId, notification.protocolId, notification.arguments.single()))
        // Both misuse actions run at version 1, after remind. Neither is committed, because each
        // one throws.
        assertError<NotifyTypeRuntimeErrorException> { kernel.transaction(lender).exerciseAction(id, 1, "misuse") }
        assertError<ArgumentRuntimeErrorException> { kernel.transaction(lender).exerciseAction(id, 1, "misnotify") }
    }

    @Test
    fun `a multinode notification becomes a message, a plain one goes to AMQP when it is enabled`() {
        val id = kernel.transaction(lender).run { createLoan(now.plusSeconds(60), this).also { commit() } }.id
        // AMQP is enabled only for this transaction. Both actions run in it before a single
        // commit, and warn passes null instead of a version.
        kernel.transaction(lender, configuration = SessionConfiguration(amqpIsEnabled = true)).run {
            exerciseAction(id, 0, "remind")
            exerciseAction(id, null, "warn")
            commit()
        }

        val proposal = kernel.proposals.last()
        // Both notifications are recorded. Only the multinode one becomes a message, and only the
        // plain one goes to AMQP.
        assertEquals(listOf("$LOAN/Reminder", "$LOAN/Warning"), proposal.notifications.map { it.protoId.toString() })
        assertEquals(listOf("$LOAN/Reminder"), proposal.messages.map { it.notification.protoId.toString() })
        assertEquals(listOf("$LOAN/Warning"), proposal.amqpMessages.map { it.protoId.toString() })
        // This transaction uses the default configuration, so the same plain notification produces
        // no AMQP message.
        kernel.transaction(lender).run { exerciseAction(id, 1, "warn").also { commit() } }
        assertTrue(kernel.proposals.last().amqpMessages.isEmpty())
    }

    @Test
    fun `an obligation gets a task at its deadline, cancelled when the state moves on`() {
        // Due one day ahead, so creating the loan leaves a pending task.
        val due = now.plus(Duration.ofDays(1))
        val id = kernel.transaction(lender).run { createLoan(due, this).also { commit() } }.id

        val task = kernel.tasks.values.single()
        assertEquals(listOf(due, id, "repay"), listOf(task.deadline, task.protocolId, task.actionName))
        // The loan's stored state keeps the task under the name of the action it belongs to.
        assertEquals(mapOf("repay" to task), stored(id).tasks)

        // Repaying leaves open for repaid, so the obligation's task is cancelled in that commit.
        kernel.transaction(borrower).run { exerciseAction(id, 0, "repay").also { commit() } }

        assertEquals(setOf(task.id), kernel.proposals.last().cancelledTasks)
        assertTrue(kernel.tasks.isEmpty() && stored(id).tasks.isEmpty())
    }

    @Test
    fun `an obligation already due runs its breach at once`() {
        // The due date is one second before the kernel clock. Creating the loan therefore runs the
        // breach at once, the loan ends defaulted and no task is kept.
        val id = kernel.transaction(lender).run { createLoan(now.minusSeconds(1), this).also { commit() } }.id

        assertEquals("defaulted", stored(id).value.state.name)
        assertTrue(kernel.tasks.isEmpty())
    }

    @Test
    fun `a task created and cancelled in one session is dropped`() {
        // Creation and repayment share one transaction and one commit.
        val transaction = kernel.transaction(borrower)
        val id = createLoan(now.plusSeconds(60), transaction).id
        transaction.exerciseAction(id, 0, "repay")
        transaction.commit()

        val proposal = kernel.proposals.last()
        // The task is created and then cancelled before the commit, so the proposal lists neither.
        assertTrue(proposal.newTasks.isEmpty() && proposal.cancelledTasks.isEmpty())
    }

    @Test
    fun `runTask runs the breach, cancels the task and commits an ExecuteTasksCommand`() {
        val id = kernel.transaction(lender).run { createLoan(now.plusSeconds(60), this).also { commit() } }.id
        val task = kernel.tasks.values.single()
        // Moves the clock 120 seconds ahead, past the 60 second deadline.
        kernel.time = now.plusSeconds(120)

        kernel.transaction(lender).run {
            // Runs the stored task as the lender; the breach moves the loan to defaulted.
            runTask(task)
            commit()
        }

        assertEquals("defaulted", stored(id).value.state.name)
        assertTrue(kernel.proposals.last().command is ExecuteTasksCommand)
        assertEquals(setOf(task.id), kernel.proposals.last().cancelledTasks)
        assertTrue(kernel.tasks.isEmpty())
    }

    private companion object {
        /**
         * The prototype path that every loan prototype id and notification id here is built from.
         */
        const val LOAN = "/test/Loan"
    }
}
