/*
 * Pairs a protocol's parties with its observers and reports whether any accessing party's claims
 * match a member of either list; two empty lists never grant access.
 */
package com.valrenia.npl.lang.runtime

import com.valrenia.npl.lang.Claims
import com.valrenia.npl.lang.PartyValue

data class PartiesAndObservers(val parties: List<PartyValue>, val observers: List<PartyValue>) {
    fun isAccessibleByAnyOf(accessingParties: List<PartyValue>): Boolean =
        (parties + observers).any { protocolParty ->
            accessingParties.any { accessingParty ->
                protocolParty.matches(Claims(accessingParty))
            }
        }
}
