/*
 * Stand-in for the sign-in service's token helpers.
 */
package com.valrenia.authentication

object TokenUtils {
    /**
     * Claims that describe the token itself rather than its holder, so they may not identify a party.
     */
    val ignoredClaims: Set<String> = setOf("iss", "aud", "exp", "nbf", "iat", "jti", "azp", "scope")
}
