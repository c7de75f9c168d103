/*
 * Holds the result text returned when a lock fence is deleted.
 */
package com.talrovan.Intelsys.api.services

data class DeleteFenceResponse (
    val result: String
)
