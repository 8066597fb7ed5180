/*
 * Groups the server address, credentials and monitoring switch into one value.
 */
package com.melvanix.android

data class GuardConfig(
    val baseUrl: String,
    val username: String,
    val password: String,
    val monitoringEnabled: Boolean,
)
