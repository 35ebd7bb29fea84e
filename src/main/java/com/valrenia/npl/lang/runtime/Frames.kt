package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.Value

/**
 * The variables visible to the ops being evaluated.
 */
sealed class Frame {
    abstract val slots: Map<String, Value>

    /**
     * The value of [name], looked up in the enclosing frames too unless [recursive] is false.
     */
    abstract fun load(name: String, recursive: Boolean = true): Value?
}

class ImmutableFrame(override val slots: Map<String, Value>) : Frame() {
    override fun load(name: String, recursive: Boolean): Value? = slots[name]
}

class VariableFrame(val parent: Frame? = null, val isolation: Boolean = true) : Frame() {
    override val slots: MutableMap<String, Value> = LinkedHashMap()

    override fun load(name: String, recursive: Boolean): Value? = slots[name] ?: parent?.takeIf { recursive }?.load(name)

    /**
     * Defines [name] in this frame, or assigns it in the frame that defines it.
     *
     * @throws UndefinedVariableRuntimeErrorException when an assigned variable is defined in no variable frame.
     */
    fun store(name: String, value: Value, define: Boolean = true) {
        val parent = parent
        when {
            define || name in slots -> slots[name] = value
            parent is VariableFrame -> parent.store(name, value, false)
            else -> throw UndefinedVariableRuntimeErrorException(name)
        }
    }
}
