package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.Task
import java.util.UUID

/**
 * Implementation of SessionTaskStore that tracks tasks using a LinkedHashMap.
 * Maintains insertion order of new tasks and a set of cancelled task IDs.
 */
internal class SessionTaskStoreImpl : SessionTaskStore {
    /**
     * Ordered by insertion so new tasks are returned in the order they were added; re-adding an id
     * keeps its first position.
     */
    private val newTaskMap = linkedMapOf<UUID, Task>()
    override val cancelledTasks = mutableSetOf<UUID>()

    override val newTasks: Collection<Task>
        get() = newTaskMap.values

    /**
     * Re-creating a cancelled task clears its cancellation, so a task is never both new and
     * cancelled.
     */
    override fun add(task: Task) {
        // If potentially a cancelled task is created, remove it from the cancelled set
        cancelledTasks.remove(task.id)
        // Add task to newTasks collection
        newTaskMap[task.id] = task
    }

    /**
     * Removing a task created in this session just discards it; only tasks from before the session
     * are recorded as cancelled.
     */
    override fun remove(task: Task) {
        // Keep track of cancelled tasks
        if (newTaskMap.remove(task.id) == null) {
            cancelledTasks.add(task.id)
        }
    }
}
