/*
 * Bundles an action's prototype reference with an obligation flag, an optional validity window and
 * a variable frame; simpleName is recomputed from the proto id on each read.
 */
package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.ProtoId
import com.valrenia.npl.lang.ProtoRef
import java.time.Instant

class MaterializedAction(
    val protoRef: ProtoRef,
    val obligation: Boolean = false,
    val validFrom: Instant? = null,
    val validUntil: Instant? = null,
    val frame: VariableFrame = VariableFrame(null, false),
) {
    val simpleName: String
        get() = ProtoId.simpleName(protoRef.protoId)
}
