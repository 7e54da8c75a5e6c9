package com.project.chatapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Фоновая область корутин приложения для работы вне жизненного цикла экрана. */
object AppScope {
    val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
