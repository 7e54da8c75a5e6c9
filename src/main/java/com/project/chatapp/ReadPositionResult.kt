/*
 * Holds a read-position call's success flag, status code, anchor post id and message.
 */
package com.project.chatapp

data class ReadPositionResult(
    val isSuccess: Boolean,
    val statusCode: Int,
    val anchorPostId: Int,
    val message: String,
)
