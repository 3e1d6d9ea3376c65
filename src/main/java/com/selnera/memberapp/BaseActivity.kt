/*
 * Opens SessionManager's preference store on each activity creation, so subclasses can read
 * session values.
 */
package com.selnera.memberapp

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

open class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SessionManager.init(this)
    }
}
