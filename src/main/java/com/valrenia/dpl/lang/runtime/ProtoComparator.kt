package com.valrenia.dpl.lang.runtime

import com.google.common.annotations.VisibleForTesting
import com.valrenia.dpl.lang.Proto
import com.valrenia.dpl.lang.ScriptProto

// Orders prototypes deterministically: script prototypes first, then by type id.
@VisibleForTesting
class ProtoComparator : Comparator<Proto<*>> {
    // Splits the type ids on '/' and compares them part by part; on a common prefix the shorter path comes first.
    override fun compare(
        a: Proto<*>,
        b: Proto<*>,
    ): Int {
        if (a is ScriptProto) {
            if (b !is ScriptProto) {
                // Script prototypes sort before all others; two script prototypes fall through to
                // type id comparison.
                return -1
            }
        } else if (b is ScriptProto) {
            return 1
        }

        val pathA = a.type.typeId.split('/')
        val pathB = b.type.typeId.split('/')
        for (i in pathA.indices) {
            // Stops at the shorter path so indexing pathB never overflows; the length difference
            // below settles ties.
            if (i >= pathB.size) {
                break
            }

            val c = pathA[i].compareTo(pathB[i])
            if (c != 0) {
                return c
            }
        }
        // Example: "a/b" vs "a/b/c" gives 2 - 3 = -1, so the prefix sorts first.
        return pathA.size - pathB.size
    }
}
