/*
 * Sends debug, warning and error messages to Logcat under one shared tag, so they can be filtered
 * together.
 */
package com.sysanor.installer.util

import android.util.Log

object AppLog {
    const val TAG = "DemoTvInstaller"
    fun d(message: String) = Log.d(TAG, message)
    fun w(message: String, throwable: Throwable? = null) = Log.w(TAG, message, throwable)
    fun e(message: String, throwable: Throwable? = null) = Log.e(TAG, message, throwable)
}
