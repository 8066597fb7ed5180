/*
 * Mutable position fix: latitude, longitude and timestamp are required, while altitude, signal
 * readings and node id are optional.
 */
package com.melvanix.android

data class Position(
    var lat: Double,
    var lon: Double,
    var alt: Double? = null,
    var rssi: Double? = null,
    var snr: Double? = null,
    var nodeId: String? = null,
    var ts: Double,
)
