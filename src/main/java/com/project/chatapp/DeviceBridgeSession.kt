/*
 * Holds a device code, a user code and an interval in seconds.
 */
package com.project.chatapp

data class DeviceBridgeSession(
    val deviceCode: String,
    val userCode: String,
    val intervalSeconds: Int,
)
