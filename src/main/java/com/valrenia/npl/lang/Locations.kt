package com.valrenia.npl.lang

data class Location(val file: String, val line: Int) {
    override fun toString(): String = "$file:$line"
}

enum class ElementType { None, Builtin, Action, Function, Constructor }

/**
 * The element a stack frame runs: an action, a constructor, a function or a builtin.
 */
data class DispatchElement(val elementName: String, val elementType: ElementType, val protocolId: ProtocolId?) {
    /**
     * The name of the function [functionName] (a proto id) when it is called from this element.
     */
    fun requireFunctionElementName(functionName: String): String = "$elementName/${ProtoId.simpleName(ProtoId.parse(functionName))}"
}

data class ElementLocation(val element: DispatchElement, val location: Location) {
    override fun toString(): String = "${element.elementName} ($location)"
}

/**
 * Messages of errors reported by the test natives.
 */
object Error {
    fun callSiteTypeMismatch(expected: String, actual: String): String = "Type mismatch at call site: expected `$expected`, got `$actual`."
}
