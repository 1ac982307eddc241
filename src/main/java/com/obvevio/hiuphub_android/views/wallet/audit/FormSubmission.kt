/*
 * Shows the form submission screen with a fixed status bar colour. Both the cancel label and the
 * submit layout only call finish(), so no result is set and nothing is saved here.
 */
package com.obvevio.hiuphub_android.views.wallet.audit

import android.os.Bundle
import android.widget.RelativeLayout

import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomTextView
import com.obvevio.hiuphub_android.support.helper.colorManager.StatusBarManager
import com.obvevio.hiuphub_android.views.baseClasses.BaseActivity

class FormSubmission : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_form_submission)
        // The colour is a hard-coded hex string rather than one from ColorManager, and it is
        // applied after the content view is set.
        StatusBarManager.setStatusBarCustomColor(this.window, "#6f6f6f")
        initListener()
    }

    private fun initListener() {
        findViewById<CustomTextView>(R.id.cancelTV).setOnClickListener {
            finish()
        }
        findViewById<RelativeLayout>(R.id.submitFormLayout).setOnClickListener {
            finish()
        }
    }

}
