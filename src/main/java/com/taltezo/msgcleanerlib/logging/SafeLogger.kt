package com.taltezo.msgcleanerlib.logging

import android.content.Context
import android.util.Log

/**
 * The app's one logger: every message, warning, error, event and value goes to Logcat.
 */
object SafeLogger {
    private var tag = "MsgCleaner"

    fun init(context: Context) {
        tag = context.packageName
    }

    fun log(where: String, message: String, vararg args: Any?) {
        Log.i(tag, "$where: ${format(message, args)}")
    }

    fun logWarning(where: String, t: Throwable?, message: String) {
        Log.w(tag, "$where: $message", t)
    }

    fun logError(where: String, t: Throwable?, message: String) {
        Log.e(tag, "$where: $message", t)
    }

    fun logErrorFormat(where: String, t: Throwable?, message: String, vararg args: Any?) {
        logError(where, t, format(message, args))
    }

    fun logEvent(name: String, value: String? = null) {
        Log.i(tag, "event $name" + (value?.let { ": $it" } ?: ""))
    }

    fun logValue(name: String, value: Long) {
        Log.i(tag, "value $name: $value")
    }

    private fun format(message: String, args: Array<out Any?>) =
        if (args.isEmpty()) message else String.format(message, *args)
}
