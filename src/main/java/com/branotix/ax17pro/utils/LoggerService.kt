/*
 * Wraps Android Log, prefixing every tag with the app tag and every message with a timestamp,
 * level and thread name. Debug and info output is dropped unless initialize(true) has been called.
 * Warning and error output is always written.
 */
package com.branotix.ax17pro.utils

import android.util.Log
import com.branotix.ax17pro.constants.AppConstants
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object LoggerService {

    /**
     * Volatile so a value set by initialize on one thread is seen by loggers on other threads.
     */
    @Volatile
    private var debugEnabled: Boolean = false

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private val timestampFormatter = ThreadLocal.withInitial {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    }

    fun initialize(debugEnabled: Boolean) {
        this.debugEnabled = debugEnabled
    }

    fun debug(tag: String, message: String) {
        if (debugEnabled) Log.d(tag.fullTag(), message.formatted("DEBUG"))
    }

    fun info(tag: String, message: String) {
        if (debugEnabled) Log.i(tag.fullTag(), message.formatted("INFO"))
    }

    fun warning(tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag.fullTag(), message.formatted("WARNING"), throwable)
    }

    fun error(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag.fullTag(), message.formatted("ERROR"), throwable)
    }

    private fun String.fullTag(): String = "${AppConstants.APP_LOG_TAG}-$this"

    private fun String.formatted(level: String): String {
        val ts = timestampFormatter.get()?.format(Date()).orEmpty()
        return "$ts [$level] [${Thread.currentThread().name}] $this"
    }
}
