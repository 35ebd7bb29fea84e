/*
 * Unchecked exception naming the prototype type id whose existing entry would be overwritten.
 */
package com.valrenia.dpl.lang.runtime

data class ProtoTypeOverwriteErrorException(
    val protoTypeId: String,
) : RuntimeException("Attempt to overwrite existing prototype $protoTypeId")
