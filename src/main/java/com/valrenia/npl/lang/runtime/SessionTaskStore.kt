package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.Task
import java.util.UUID

/**
 * Interface for tracking tasks during a session.
 */
public interface SessionTaskStore {
    /**
     * Adds a new task to the store.
     */
    public fun add(task: Task)

    /**
     * Removes a task from the store.
     */
    public fun remove(task: Task)

    /**
     * Returns a collection of all new tasks.
     */
    public val newTasks: Collection<Task>

    /**
     * Returns a set of UUIDs of all cancelled tasks.
     */
    public val cancelledTasks: Set<UUID>
}
