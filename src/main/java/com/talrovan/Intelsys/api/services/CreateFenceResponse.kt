/*
 * Holds the result text and the new alert id returned when a lock fence is created.
 */
package com.talrovan.Intelsys.api.services

data class CreateFenceResponse (
    val result: String,
    val alert_id: Long
)
