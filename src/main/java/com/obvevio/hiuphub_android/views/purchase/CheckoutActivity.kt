/*
 * Checkout screen that collects a card expiry month and year through a date picker and handles the
 * back, pay and date controls. Pay hides the keyboard and asks the purchase handler for a
 * membership purchase. A payment outcome arrives later in onActivityResult, where the Stripe
 * client turns the returned result into a success or failure toast. That path reads the stripe
 * field, so the field has to be assigned before any activity result comes back.
 */
package com.obvevio.hiuphub_android.views.purchase

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.DatePicker
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.obvevio.hiuphub_android.R
import com.obvevio.hiuphub_android.customViews.CustomButton
import com.obvevio.hiuphub_android.customViews.Toast
import com.obvevio.hiuphub_android.support.apiHandlers.ApiPurchaseHandler
import com.obvevio.hiuphub_android.support.apiHandlers.interfaces.ApiListener
import com.google.gson.GsonBuilder
import com.stripe.android.ApiResultCallback
import com.stripe.android.PaymentIntentResult
import com.stripe.android.Stripe
import com.stripe.android.model.StripeIntent
import java.lang.ref.WeakReference
import java.util.Calendar

class CheckoutActivity : AppCompatActivity(), DatePickerDialog.OnDateSetListener {

    /**
     * lateinit: reading this before it is assigned throws UninitializedPropertyAccessException,
     * and onActivityResult reads it.
     */
    private lateinit var stripe: Stripe
    private var paymentIntentClientSecret: String? = null

    /**
     * -1 means "not chosen yet", and validatePayment rejects the input while either field still
     * holds it. onDateSet stores a month from 1 to 12 and a full year.
     */
    private var expiryMonth = -1
    private var expiryYear = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_checkout)

        initListener()
    }

    /**
     * One listener serves three views and picks an action by view id. Any other id falls through
     * and does nothing.
     */
    private val clickListener = View.OnClickListener {
        when (it.id) {
            R.id.backIV -> {
                finish()
            }
            R.id.payNowBtn -> {
                hideKeyboard()
                makePayment()
            }
            R.id.selectDateTV -> {
                showDatePickerDialog()
            }
        }
    }

    private fun initListener() {
        findViewById<CustomButton>(R.id.payNowBtn).setOnClickListener(clickListener)
        findViewById<ImageView>(R.id.backIV).setOnClickListener(clickListener)
        findViewById<View>(R.id.selectDateTV).setOnClickListener(clickListener)
    }

    /**
     * Checks run in order: card number, then expiry, then cvs. Only the first missing item gets a
     * toast before false is returned; an empty card number with no date shows just the card-number
     * message.
     */
    private fun validatePayment(
        cardNumber: String,
        expiryMonth: Int,
        expiryYear: Int,
        cvs: String
    ): Boolean {
        if (cardNumber.isEmpty()) {
            Toast.showToast(this, "Please enter your card number.")
            return false
        }

        if (expiryMonth == -1 || expiryYear == -1) {
            Toast.showToast(this, "Please select expiry date.")
            return false
        }
        if (cvs.isEmpty()) {
            Toast.showToast(this, "Please provide cvs.")
            return false
        }
        return true
    }

    private fun showDatePickerDialog() {
        val c = Calendar.getInstance()
        val mYear = c.get(Calendar.YEAR)
        val mMonth = c.get(Calendar.MONTH)
        val mDay = c.get(Calendar.DAY_OF_MONTH)

        // The activity itself is the OnDateSetListener, so the choice comes back through
        // onDateSet. The dialog opens on today's date.
        val datePickerDialog =
            DatePickerDialog(this, this, mYear, mMonth, mDay)
        val datePicker: DatePicker = datePickerDialog.datePicker
        // The lower bound is one second in the past, so today stays selectable and earlier days
        // are disabled.
        datePicker.minDate = System.currentTimeMillis() - 1000
        datePickerDialog.show()
    }

    /**
     * DatePicker months are zero-based, so month index 11 is stored as expiryMonth 12. The chosen
     * day is ignored.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        Toast.showToast(this, "Month: ${month + 1}/$year")
        expiryMonth = month + 1
        expiryYear = year
    }

    private fun makePayment() {

        startCheckout()
    }

    private fun startCheckout() {
        val purchaseHandler = ApiPurchaseHandler()
        purchaseHandler.getPurchaseMembership(this, object : ApiListener<Any> {
            override fun success(response: Any) {

            }

            override fun failure(response: Any) {

            }

            override fun tokenExpired(response: Any) {
            }

        })


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handle the Stripe payment result
        val weakActivity = WeakReference<Activity>(this)
        // Every activity result is handed to the Stripe client with its request code. The callback
        // then reports either a finished payment intent or an error.
        stripe.onPaymentResult(requestCode, data, object : ApiResultCallback<PaymentIntentResult> {
            override fun onSuccess(result: PaymentIntentResult) {
                val paymentIntent = result.intent
                val status = paymentIntent.status
                // Only Succeeded counts as paid. Any other status is reported as a failure with
                // the last error message, and the template prints "null" when the intent carries
                // no error.
                if (status == StripeIntent.Status.Succeeded) {
                    val gson = GsonBuilder().setPrettyPrinting().create()
                    Toast.showToast(this@CheckoutActivity, "Payment made successfully")
                } else {
                    Toast.showToast(
                        this@CheckoutActivity,
                        "Payment failed ${paymentIntent.lastPaymentError?.message}"
                    )
                }
            }

            override fun onError(e: Exception) {
                // The exception is appended through its toString, which gives the class name and
                // message.
                Toast.showToast(this@CheckoutActivity, "Payment failed $e")
            }
        })
    }

    private fun hideKeyboard() {
        // Does nothing when no view has focus.
        this.currentFocus?.let { view ->
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(
                view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS
            )
        }
    }
}
