/*
 * Holds a call's outcome: success flag, status code, message and payload.
 */
package com.project.chatapp

data class ApiCallResult(
    val isSuccess: Boolean,
    val statusCode: Int,
    val message: String,
    val payload: String,
)
