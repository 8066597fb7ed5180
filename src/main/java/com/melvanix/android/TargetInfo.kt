/*
 * Holds the mutable state kept for one target, keyed by its MAC: identifiers, optional drone and
 * pilot positions, a trail, per-node sightings, and a set of unknown-detection fields with their
 * timestamps.
 */
package com.melvanix.android

/**
 * Only mac and lastSeenTs must be passed in; copy() shares the same trail list and nodes map.
 */
data class TargetInfo(
    val mac: String,
    var basicId: String = "",
    var operatorId: String = "",
    var drone: Position? = null,
    var pilot: Position? = null,
    val trail: MutableList<Triple<Double, Double, Double>> = mutableListOf(),
    val nodes: MutableMap<String, NodeSeen> = mutableMapOf(),
    var lastSeenTs: Double,
    var unknownPresence: Boolean = false,
    var unknownScore: Int = 0,
    var unknownSource: String = "",
    var unknownDetectorRssi: Double? = null,
    var unknownLabel: String = "",
    var unknownVendor: String = "",
    var unknownModel: String = "",
    var unknownMatchKind: String = "",
    var unknownMatchValue: String = "",
    var unknownSignatureConfidence: Int = 0,
    var unknownMacLaa: Int = 0,
    var lastUnknownEventTs: Double = 0.0,
    var lastUnknownSeenTs: Double = 0.0
)
