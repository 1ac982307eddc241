/*
 * Shows one news attachment full screen. A URL containing ".pdf" goes to the PDF view through
 * PdfManager. Any other non-empty URL goes to the image view through ImageLoader, with a progress
 * bar, and the close card ends the activity.
 */
package com.obvevio.hiuphub_android.views.newsFeed.olive_news

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.support.helper.ImageManager.ImageLoader
import com.obvevio.hiuphub_android.support.helper.colorManager.StatusBarManager
import com.obvevio.hiuphub_android.support.helper.pdfManager.PdfManager
import com.github.barteksc.pdfviewer.PDFView

/*
This activity opens the detail view of the chosen attachment from OliveNews
 */
class NewsAttachmentDetailView : AppCompatActivity() {
    val tag = NewsAttachmentDetailView::class.java.simpleName
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_detail_view)
        StatusBarManager.setStatusBarCustomColor(window, "#6f6f6f")

        if (intent != null) {
            // The extra is required, because !! throws if "attachmentUrl" is missing.
            val attachmentUrl: String = intent.getStringExtra("attachmentUrl")!!
            // This is a plain substring test, so "a.pdf?x=1" also counts as a PDF, while an
            // upper-case ".PDF" does not.
            if (attachmentUrl.contains(".pdf")) {
                val pdfManager = PdfManager()
                pdfManager.loadPdf(this, attachmentUrl, findViewById(R.id.pdfView))
                findViewById<PDFView>(R.id.pdfView).visibility = View.VISIBLE
            } else {
                // An empty URL makes neither view visible and loads nothing.
                if (attachmentUrl.isNotEmpty()) {
                    findViewById<ImageView>(R.id.imageView).visibility = View.VISIBLE
                    val imageLoader = ImageLoader()
                    imageLoader.loadImage(
                        this,
                        attachmentUrl,
                        findViewById(R.id.imageView),
                        findViewById(R.id.progressBar)
                    )
                }
            }
        } else {
            Toast.showToast(this, getString(R.string.failed))
            finish()
        }

        initListener()
    }

    private fun initListener() {
        findViewById<CardView>(R.id.closeBtn).setOnClickListener(clickListener)
    }

    /**
     * The listener is built during construction, so it already exists when onCreate calls
     * initListener; only the close card is routed to it.
     */
    private val clickListener = View.OnClickListener { view ->
        when (view.id) {
            R.id.closeBtn -> {
                finish()
            }
        }
    }
}
