/*
 * Supplies the argument-free NavDirections for the action that goes from documents to the
 * preview-and-upload screen.
 */
package com.obvevio.hiuphub_android.views.wallet.documents

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.obvevio.hiuphub_android.R

class DocumentsDirections private constructor() {
    companion object {
        fun actionNavDocumentsToPreviewAndUploadDocument(): NavDirections =
            ActionOnlyNavDirections(R.id.action_nav_documents_to_previewAndUploadDocument)
    }
}
