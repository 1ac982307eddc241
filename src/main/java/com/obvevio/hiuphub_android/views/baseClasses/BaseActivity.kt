/*
 * Abstract activity base that other screens extend; its onCreate only forwards to the superclass.
 */
package com.obvevio.hiuphub_android.views.baseClasses

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
