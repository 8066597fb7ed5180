/*
 * Holds whether signature rules loaded, their per-kind counts and any load error.
 */
package com.melvanix.android

data class SignatureStats(
    val loaded: Boolean,
    val wifiSsidRules: Int,
    val bleNameRules: Int,
    val ouiRules: Int,
    val error: String = "",
)
