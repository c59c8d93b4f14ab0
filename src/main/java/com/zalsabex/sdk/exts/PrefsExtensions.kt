package com.zalsabex.sdk.exts

import android.content.Context
import android.content.SharedPreferences
import bolts.Task

/** The private preferences file of that name. */
fun Context.getPrefs(name: String): SharedPreferences = getSharedPreferences(name, Context.MODE_PRIVATE)

/** Runs block with the finished task on the UI thread. */
fun <T> Task<T>.onComplete(block: (Task<T>) -> Unit): Task<Unit> = continueWith({ block(it) }, Task.UI_THREAD_EXECUTOR)
