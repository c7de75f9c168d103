/*
 * Holds the boolean status returned after the messaging token is stored.
 */
package com.talrovan.Intelsys.api.services

data class FcmStoreResponse(
        val status: Boolean
)
