package com.valrenia.npl.contrib

import com.valrenia.npl.lang.runtime.NativeImplWithoutRuntime

/**
 * The plug-in point for native functions: a function registered under the proto id of a standard one replaces it.
 */
object NativeImplWithoutRuntimePlugin {
    val registry: MutableMap<String, NativeImplWithoutRuntime> = java.util.concurrent.ConcurrentHashMap()
}
