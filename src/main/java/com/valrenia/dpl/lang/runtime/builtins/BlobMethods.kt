/*
 * Defines the builtin filename and mimeType methods for blobs, each wrapping the matching
 * BlobValue field in a TextValue. Each pairs a lambda with a FunctionType that declares one
 * receiver of BlobType and a TextType result. The lambda reads only args[0].
 */
package com.valrenia.dpl.lang.runtime.builtins

import com.valrenia.dpl.lang.BlobType
import com.valrenia.dpl.lang.BlobValue
import com.valrenia.dpl.lang.FunctionType
import com.valrenia.dpl.lang.TextType
import com.valrenia.dpl.lang.TextValue
import com.valrenia.dpl.lang.runtime.ArgumentRuntimeErrorException
import com.valrenia.dpl.lang.runtime.BuiltinValue

object BlobMethods {
    private val filenameType =
        FunctionType(
            "filename",
            listOf(
                "receiver" to BlobType,
            ),
            TextType,
            true,
        )
    private val mimeTypeType =
        FunctionType(
            "mimeType",
            listOf(
                "receiver" to BlobType,
            ),
            TextType,
            true,
        )

    val filename =
        BuiltinValue({ args ->
            val receiver = args[0]
            if (receiver is BlobValue) {
                TextValue(receiver.filename)
            } else {
                // Any receiver other than a BlobValue fails here instead of being converted. The
                // error carries the method name and the receiver's actual type.
                throw ArgumentRuntimeErrorException("filename", listOf(receiver.type))
            }
        }, filenameType)
    val mimeType =
        BuiltinValue({ args ->
            val receiver = args[0]
            if (receiver is BlobValue) {
                TextValue(receiver.mimeType)
            } else {
                throw ArgumentRuntimeErrorException("mimeType", listOf(receiver.type))
            }
        }, mimeTypeType)
}
