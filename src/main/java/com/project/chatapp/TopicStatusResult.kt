/*
 * Holds a topic status outcome with its topic id and first unread post id.
 */
package com.project.chatapp

data class TopicStatusResult(
    val isSuccess: Boolean,
    val statusCode: Int,
    val topicId: Int,
    val firstUnreadPostId: Int,
    val message: String,
)
