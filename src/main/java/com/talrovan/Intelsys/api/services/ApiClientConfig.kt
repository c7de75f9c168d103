/*
 * Holds client settings as flags and strings; property names match snake_case keys directly, and
 * three strings allow null.
 */
package com.talrovan.Intelsys.api.services

data class ApiClientConfig(
        val company_id: Int,
        val company_name: String?,
        val phone: String?,
        val system: String,
        val fuel_data: Boolean,
        val fuel_menu: Boolean,
        val editing_distance_allowed: Boolean,
        val privacy_policy: String?
)
