/*
 * Adds a short-duration toast shortcut to any Context.
 */
package com.selnera.memberapp

import android.content.Context
import android.widget.Toast

fun Context.toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
