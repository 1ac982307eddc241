/*
 * Shows one certificate in a WebView and, in parallel, downloads the same file to the cache
 * directory. onCreate reads the DBCertificates from the intent and starts the download thread in
 * loadCertificate. It then builds the signed address in launchCertificate, which loadWebView opens
 * with the stored user token as the Authorization header. Both paths sign the same query with
 * HmacManager and send the same header. The download reports the saved path and content type to a
 * main-thread Handler that only logs them, and the progress bar is shown while loading and hidden
 * after a fixed delay.
 */
package com.obvevio.hiuphub_android.views.wallet.certificate

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.support.constants.ApiConstants
import com.obvevio.hiuphub_android.support.database.handler.DBUserHandler
import com.obvevio.hiuphub_android.support.database.tables.DBCertificates
import com.obvevio.hiuphub_android.support.helper.colorManager.ColorManager
import com.obvevio.hiuphub_android.support.helper.colorManager.StatusBarManager
import com.obvevio.hiuphub_android.support.security.HmacManager
import com.obvevio.hiuphub_android.views.baseClasses.BaseActivity
import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class CertificateWebViewActivity : BaseActivity() {
    /**
     * Log tag used by the download result handler.
     */
    val tag = "CertificateWebViewAct"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_certificate_web_view)
        StatusBarManager.setStatusBarColorDark(window)
        findViewById<RelativeLayout>(R.id.toolbarParent).setBackgroundColor(Color.parseColor(ColorManager.getColor()))
        // Hidden at first; launchCertificate shows it before the page starts loading.
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        if (intent != null){
            // The intent must carry a DBCertificates under "dbCertificate". It is downloaded and
            // shown in the WebView by its certificatesId.
            val  dbCertificate = intent.getSerializableExtra("dbCertificate") as DBCertificates
                loadCertificate(dbCertificate.certificatesId)
                // Runs after loadCertificate has started its thread, so the download and the page
                // load overlap.
                launchCertificate(dbCertificate)
        }else{
            Toast.showToast(this,getString(R.string.failed))
            finish()
        }


        initListener()
    }

    private fun launchCertificate(certificate: DBCertificates){
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        // The signature is an HMAC over this path, including the trailing '?', and is appended as
        // the only query parameter. For certificatesId 42 this gives
        // ".../certificate/42/image?signature=<hmac>".
        val queryString = "/api/mobile/v2/member/certificate/${certificate.certificatesId}/image?"
        val signature = HmacManager.getHmac(queryString,"")
        val fullUrl = "${ApiConstants.Api.URL_BASE}${queryString}signature=${signature}"
        loadWebView(fullUrl)
    }

    /**
     * Only the back icon is wired to this listener, and it closes the screen.
     */
    private val clickListener =  View.OnClickListener {
        when(it.id){
            R.id.backIV ->{
                finish()
            }

        }
    }

    private fun loadWebView(url: String){
        // Hides the progress bar 3000 ms later whether or not the page has finished; the
        // no-argument Handler posts to the main thread here because this runs from onCreate.
        Handler().postDelayed(object : Runnable{
            override fun run() {
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }

        },3000)


        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).settings.mixedContentMode  =   WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to
        // another app.
        findViewById<WebView>(R.id.webView).webViewClient = WebViewClient()
        val user = DBUserHandler().getUser()
        // Without a stored user nothing is loaded, and the page stays blank while the bar still
        // hides after the delay.
        if (user!=null){
            val headerMap = mutableMapOf<String,String>()
            headerMap["Authorization"] = user.token
            findViewById<WebView>(R.id.webView).loadUrl(url,headerMap)
        }
    }

    private fun initListener() {
        findViewById<ImageView>(R.id.backIV).setOnClickListener(clickListener)
    }

    private fun loadCertificate(certificate_id:Int){

        // Created on the main thread, so handleMessage runs there; it only logs which kind of file
        // arrived.
        val handler: Handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                val b = msg.data
                if (b.getString("Content-Type").equals("application/pdf",true)){
                    Log.e(tag,"content is pdf : uri : "+b.getString("URI"))
                }else if (b.getString("Content-Type").equals("image/jpeg",true)){
                    Log.e(tag,"content is imageView")
                }
            }
        }

        // Downloads the certificate into the cache directory and reports its path and content type
        object:Thread(){
            override fun run() {
                try {
                    // Both names share one millisecond timestamp, and only the one matching the
                    // content type is used, for example <millis>.pdf for a PDF.
                    val timestamp = System.currentTimeMillis().toString()
                    val fileName = timestamp+".pdf";
                    val imageFileName = timestamp+".jpeg";

                    // Same signed path as launchCertificate, built again here on the worker
                    // thread.
                    val query = "/api/mobile/v2/member/certificate/$certificate_id/image?"
                    val path = ApiConstants.Api.URL_BASE + query + "signature=" + HmacManager.getHmac(query, "")
                    val url = URL(path);
                    Log.d("D2R", ""+url.toString());
                    val  conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"

                    // The header has to be set before getHeaderField below, because reading a
                    // response header opens the connection, and request properties can't be
                    // changed after that.
                    val user = DBUserHandler().getUser()
                    if (user!=null) {
                        conn.setRequestProperty("Authorization",user.token)
                    }
                    val contentType= conn.getHeaderField("Content-Type")
                    val file:File?;
                    // Any type other than PDF or JPEG, or a missing header, leaves file null; the
                    // !! below then throws, the catch logs it and no message is sent.
                    if (contentType.equals("application/pdf",true)){
                        file =  File(cacheDir.toString()+"/"+fileName)
                    }else if (contentType.equals("image/jpeg",true)){
                        file =  File(cacheDir.toString()+"/"+imageFileName)
                    }else{
                        file = null
                    }
                    var inputStream = conn.inputStream
                    val bis =  BufferedInputStream(inputStream)
                    Log.e("content Type",conn.getHeaderField("Content-Type"))
                    val fos = FileOutputStream(file!!)

                    var data = ByteArray(1024)

                    var count: Int? = 0;
                    // Copies in 1024-byte chunks until read returns -1: a 2500-byte body is
                    // written as 1024, 1024 and 452 bytes.
                    while (bis.read(data).also({ count = it }) > 0) {
                        fos.write(data, 0, count!!);
                    }
                    fos.close()

                    val downloadedFile = File(file.getPath())
                    // Either check failing throws into the catch below, so the handler receives
                    // nothing for a missing or empty file.
                    if (!downloadedFile.exists()) {
                        Log.e("D2R", "File '" + downloadedFile.getAbsolutePath().toString() + "' not found");
                        throw  FileNotFoundException("The file does not exists");

                    }
                    if (downloadedFile.length() == 0L) {
                        Log.e("D2R",
                            "File '" + downloadedFile.absolutePath.toString() + "' has no length");
                        throw  IllegalArgumentException("File has no length");


                    }

                    // The bundle keys "URI" and "Content-Type" are the ones handleMessage reads.
                    var message: Message = handler.obtainMessage()
                    var b: Bundle =  Bundle()
                    b.putString("URI",downloadedFile.getAbsolutePath());
                    b.putString("Content-Type",contentType)
                    message.setData(b);
                    Log.e("bundle",downloadedFile.getAbsolutePath())
                    handler.sendMessage(message)
                } catch (e: Exception) {
                    // Every failure in the download ends here and is only logged; the WebView load
                    // is independent and unaffected.
                    Log.e("D2R", "Exception while writing to device! " + e.message);
                }
            }
        }.start()
    }
}
