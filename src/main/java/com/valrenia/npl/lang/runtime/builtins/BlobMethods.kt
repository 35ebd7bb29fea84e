/*
 * Native implementations of the Blob filename and mimeType accessors, each reading the matching
 * property of the receiver in args[0] and returning it as text. Both are registered in
 * stdlibFunctions under their qualified names.
 */
package com.valrenia.npl.lang.runtime.builtins

import com.valrenia.npl.lang.BlobValue
import com.valrenia.npl.lang.TextValue
import com.valrenia.npl.lang.Value
import com.valrenia.npl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.npl.lang.runtime.Native
import com.valrenia.npl.lang.runtime.NativeImpl

object BlobMethods {
    private fun filenameImpl(args: List<Value>): TextValue {
        // A non-Blob receiver raises ArgumentRuntimeErrorException naming the method and the
        // argument's resolved type.
        return ((args[0] as? BlobValue)
            ?: throw ArgumentRuntimeErrorException("filename", listOf(args[0].type.resolved))).filename.let(::TextValue)
    }

    private fun mimeTypeImpl(args: List<Value>): TextValue {
        return ((args[0] as? BlobValue)
            ?: throw ArgumentRuntimeErrorException("mimeType", listOf(args[0].type.resolved))).mimeType.let(::TextValue)
    }

    val stdlibFunctions: Map<String, NativeImpl> =
        mapOf(
            "/Blob::lang/core/filename" to ::filenameImpl,
            "/Blob::lang/core/mimeType" to ::mimeTypeImpl,
        ).mapValues { Native.create(it.value) }
}
