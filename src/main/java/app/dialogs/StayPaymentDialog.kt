/*
 * Shows the outcome of a stay payment in a dialog that cannot be cancelled, using one of four
 * panels: pending, success, retry and failed. If the payment has an EV session, the dialog polls
 * that session's status over the API every few seconds until it gets a final answer or reaches the
 * poll limit. Otherwise it shows the result already carried in the creation response. showState is
 * the single switch between panels, and in the pending state it also schedules the next poll.
 * After success, the image animates out, the header animates in and a timer refreshes the
 * remaining-time text and progress bar each minute until onStop cancels it.
 */
package app.dialogs

import android.content.Context
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.AnimationDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import callback.StayPaymentListener

import app.core.ProgressAnimation
import app.core.SessionState
import app.core.ActivityHelper
import app.core.ViewAnimations
import app.data.ApiClient

import com.obratra.android.R
import com.obratra.android.io.Request.EVSessionStatusRequest
import com.obratra.android.io.Request.PayStayCreateRequest
import com.obratra.android.io.Response.EVSessionStatusResponse
import com.obratra.android.io.Response.PayStayCreateResponse

import notifications.StayNotifier

import java.util.Timer
import java.util.TimerTask

/**
 * details supplies the stay id, the EV session id, the initial result and the display data.
 * listener is nullable, so every notification is silently dropped when it is null.
 */
class StayPaymentDialog(context: Context, private val details: PayStayCreateResponse, private val listener: StayPaymentListener?) : BaseDialog(context) {

    companion object
    {
        // These are compared against the server's result strings and passed to showState; any
        // other string falls through to the retry panel.
        const val SUCCESS = "SUCCESS"
        const val PENDING = "PENDING"
        const val FAILED = "FAILED"
        const val RETRY = "RETRY"
    }

    private lateinit var headerLayout: ConstraintLayout
    private lateinit var pendingLayout: ConstraintLayout
    private lateinit var successLayout: ConstraintLayout
    private lateinit var failedLayout: ConstraintLayout
    private lateinit var retryLayout: ConstraintLayout
    private lateinit var footerLayout: ConstraintLayout

    /**
     * Counts status requests sent, including ones that threw; the pending button resets it to give
     * a fresh budget.
     */
    private var pollCount = 0

    /**
     * With 12 polls spaced 6000 ms apart, polling gives up after about 66 seconds of waiting plus
     * network time.
     */
    private val pollDelayMs = 6000L
    private val maxPolls = 12

    override fun onCreate(savedInstanceState: Bundle?) {

        setContentView(R.layout.dialog_stay_payment)
        // Back presses and outside taps do not close the dialog, so the user leaves through the
        // buttons and their listener calls.
        setCancelable(false)

        headerLayout = findViewById(R.id.mainlayout)

        pendingLayout = findViewById(R.id.pending)
        (findViewById<ImageView>(R.id.animDots)?.background as AnimationDrawable).start()

        successLayout = findViewById(R.id.success)
        (findViewById<ImageView>(R.id.gif_car)?.background as AnimationDrawable).start()

        retryLayout = findViewById(R.id.retry)
        (findViewById<ImageView>(R.id.recurring_dots)?.background as AnimationDrawable).start()
        findViewById<Button>(R.id.retry_button)?.run {

            setOnClickListener { cancelStay() }
        }
        findViewById<Button>(R.id.pending_button)?.run {

            setOnClickListener {

                // Resetting the counter before re-entering PENDING lets the user restart a full
                // round of polling from the retry panel.
                pollCount = 0
                showState(PENDING)
            }
        }

        failedLayout = findViewById(R.id.failed)
        (findViewById<ImageView>(R.id.animErrorDots)?.background as AnimationDrawable).start()
        findViewById<Button>(R.id.failed_button)?.run {

            setOnClickListener { cancelStay() }
        }

        footerLayout = findViewById(R.id.name_not_signedin)
        findViewById<TextView>(R.id.has_named)?.run {

            ActivityHelper.setText(this, String.format(context.getString(R.string.has_named_your_car), details.stayItem?.vehicle?.VRM, details.stayItem?.location?.locationName))
        }
        val deleteMyDataButton = findViewById<Button>(R.id.deleteMyData)
        // The ticket button appears only in the installed app and only when the response names a
        // template; its label comes from that template.
        if (!context.packageManager.isInstantApp && details.templateID != 0) {
            deleteMyDataButton?.run {

                text = details.itemTemplate?.buttonText
                setOnClickListener { notifyViewTicket() }
            }
        } else deleteMyDataButton?.visibility = View.GONE
        // The footer is hidden for logged-in users with a full account and always in the instant
        // app; this one value drives the button and the two text views below.
        val footerVisible = if(SessionState.isLoggedIn() && SessionState.hasFullAccount(context)) View.GONE else if(context.packageManager.isInstantApp) View.GONE else View.VISIBLE
        findViewById<Button>(R.id.done_button)?.run {

            visibility = footerVisible
            setOnClickListener { notifyCreateAccount() }
        }
        findViewById<TextView>(R.id.scroll_view)?.visibility = footerVisible
        findViewById<TextView>(R.id.helpLayout)?.visibility = footerVisible
        findViewById<Button>(R.id.help_who_can_see)?.run {

            setOnClickListener { notifyDismissed() }
        }

        // An EV session id of 0 means there is no charging session to wait for, so the creation
        // result is shown at once; otherwise polling decides the panel.
        if (details.EVSessionID == 0)
            showState(details.result)
        else
            pollEvSessionStatus()
    }

    override fun onStop() {

        super.onStop()
        // Cancelling here stops the per-minute progress updates once the dialog is no longer
        // visible.
        stopProgressTimer()
    }

    private fun pollEvSessionStatus() {
        val request = EVSessionStatusRequest()
        request.setStayID(details.stayID)
        request.setEVSessionID(details.EVSessionID)
        // The screen stays on while polling; only the SUCCESS branch of showState clears this
        // flag.
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) // keep the screen on
        try {
            // Synchronous failures while sending go straight to the retry panel; failures during
            // the request arrive through statusCallback.errorHappened instead.
            ApiClient().getEVSessionStatus(context, request.toString(), ApiClient.findContentView(ownerActivity), statusCallback)
        } catch(thr: Exception) {
            showState(RETRY)
        }
        pollCount++
    }

    private val statusCallback = object: ApiClient.ApiCallback {

        override fun receivedResult(msg: String, responseType: ApiClient.ApiResult) {

            // The request-level result must be SUCCESS first; then the session's own status picks
            // the panel, and a PENDING status triggers another delayed poll.
            val resp = EVSessionStatusResponse.CREATOR.fromJSONString(msg)
            if(resp.result == SUCCESS)
                showState(resp.getStatusResponseType())
            else
                showState(RETRY)
        }

        override fun errorHappened(err: String, responseType: ApiClient.ApiResult) {

            showState(RETRY)
        }
    }

    /**
     * Both cancel endpoints report to this one callback, so cancelling a plain stay and cancelling
     * an EV session give the same outcomes.
     */
    private val cancelCallback = CancelStayCallback(context, this)

    /**
     * Every call hides all panels and the footer first, so exactly one panel is shown afterwards,
     * with the footer added back only on SUCCESS.
     */
    private fun showState(state: String) {

        hideAllLayouts()
        when(state) {
            SUCCESS -> {

                window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                val carImage = findViewById<ImageView>(R.id.gif_car)
                val checkImage = findViewById<ImageView>(R.id.gif_check)
                val caption = findViewById<TextView>(R.id.textmessage)
                if (details.EVSessionID != 0) {

                    checkImage?.visibility = View.GONE
                    carImage?.visibility = View.VISIBLE
                    caption?.visibility = View.VISIBLE
                } else {

                    checkImage?.visibility = View.VISIBLE
                    carImage?.visibility = View.GONE
                    caption?.visibility = View.GONE
                }
                successLayout.visibility = View.VISIBLE
                footerLayout.visibility = View.VISIBLE
                // The image revealed after the delay is the one made visible just above: the car
                // for EV sessions, the check mark otherwise.
                val displayedImage: ImageView? = if (details.EVSessionID != 0) carImage else checkImage
                Handler(Looper.getMainLooper()).postDelayed({ revealImage(displayedImage!!) }, 5000)
            }
            PENDING -> {

                pendingLayout.visibility = View.VISIBLE
                // The limit is checked before scheduling. When pollCount is 12, the twelfth
                // pending answer becomes the retry panel instead of a thirteenth request.
                if (pollCount == maxPolls)    // timed out
                    showState(RETRY)
                else
                    Handler(Looper.getMainLooper()).postDelayed({ pollEvSessionStatus() }, pollDelayMs)
            }
            RETRY ->
                retryLayout.visibility = View.VISIBLE
            FAILED ->
                failedLayout.visibility = View.VISIBLE
            else ->
                retryLayout.visibility = View.VISIBLE
        }
        currentState = state
    }

    /**
     * Shows the header view, then animates the image out; ImageRevealListener finishes the
     * sequence when that animation ends.
     */
    private fun revealImage(animatedImage: ImageView) {
        val appBackgroundHeader = findViewById<View>(R.id.appbackgroundheader)
        appBackgroundHeader?.visibility = View.VISIBLE
        ViewAnimations.animateOut(context, animatedImage, ImageRevealListener(animatedImage, this, appBackgroundHeader))
    }

    private fun hideAllLayouts() {

        pendingLayout.visibility = View.GONE
        successLayout.visibility = View.GONE
        failedLayout.visibility = View.GONE
        retryLayout.visibility = View.GONE
        footerLayout.visibility = View.GONE
    }

    private fun notifyDismissed() {

        listener?.onDismiss()
    }

    private var currentState = ""

    /**
     * Parses the cancel response with the session-status parser. On success it shows a toast and
     * dismisses through the listener. A non-success result shows the failed panel, and a transport
     * error shows the retry panel, whose button sends the cancel again.
     */
    private class CancelStayCallback(private val context: Context, private val dialog: StayPaymentDialog): ApiClient.ApiCallback {

        override fun receivedResult(msg: String, responseType: ApiClient.ApiResult) {
            val resp = EVSessionStatusResponse.CREATOR.fromJSONString(msg)
            if(resp.result == SUCCESS) {
                Toast.makeText(context, "Stay cancelled", Toast.LENGTH_SHORT).show()
                dialog.notifyDismissed()
            } else
                dialog.showState(FAILED)
        }

        override fun errorHappened(error: String, responseType: ApiClient.ApiResult) {
            dialog.showState(RETRY)
        }
    }

    private fun startProgressTimer() {
        // The first run is immediate (delay 0) and later runs come every 60000 ms. Because
        // TimerTask runs on the timer's own thread, the view update is posted to the main looper.
        timer.schedule(object : TimerTask() {
            override fun run() {
                val mainHandler = Handler(Looper.getMainLooper()) // update the progress bar on the UI thread
                mainHandler.post { updateStayProgress() }
            }
        }, 0, 60000) // every minute
    }

    private fun stopProgressTimer() {

        timer.cancel()
    }

    private val timer = Timer()

    /**
     * Refreshes the remaining-time text with a slide animation, then updates the bar from the
     * stay's percentage left.
     */
    private fun updateStayProgress() {

        val textSwitcher = findViewById<TextSwitcher>(R.id.text_label)
        val inAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_right)
        val outAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_left)
        textSwitcher?.run {

            setInAnimation(inAnimation)
            setOutAnimation(outAnimation)
            setText(details.stayItem?.getRemainingText(context))
        }
        val progressBar = findViewById<ProgressBar>(R.id.progress_timer)
        val stayPercentage = details.stayItem?.getPercentageLeft()!!
        // Above 100 the stay has overrun, so the bar is zeroed and given the overstayed tint;
        // below 0 it is zeroed with the complete tint.
        if(stayPercentage > 100) {
            progressBar.progress = 0
            applyTintColor(progressBar, context.getColor(R.color.stay_overstayed))
            return
        }
        if(stayPercentage < 0) {
            progressBar.progress = 0
            applyTintColor(progressBar, context.getColor(R.color.stay_complete))
            return
        }
        // The animation starts from the bar's current progress and targets the percentage times
        // ten, so 45 percent animates toward 450 over 600 ms.
        val progressAnimation = ProgressAnimation(progressBar, progressBar.progress.toFloat(), (stayPercentage * 10).toFloat())
        progressAnimation.setDuration(600)
        progressBar.startAnimation(progressAnimation)
        applyTintColor(progressBar, context.getColor(R.color.stay_complete)
        )
    }

    @Suppress("DEPRECATION")
    private fun applyTintColor(progressBar: ProgressBar, color: Int) {

        // BlendModeColorFilter needs API 29; older devices use the equivalent PorterDuff mode, and
        // both apply SRC_ATOP.
        val colorFilter: ColorFilter = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        }
        else PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        // Only the bar's background drawable is tinted; if it has no background, nothing changes.
        progressBar.background?.let { it.setColorFilter(colorFilter) }
    }

    private fun notifyCreateAccount() {

        listener?.onCreateAccount(details.stayID)
    }

    private fun notifyViewTicket() {

        listener?.onViewTicket(details.stayID)
    }

    /**
     * Clears the stay's local notification before asking the server to cancel. The EV endpoint is
     * used only when a session id is present, and it also cancels the session.
     */
    private fun cancelStay() {
        StayNotifier.cancelStayNotification(context, details.stayItem)
        val payStay = PayStayCreateRequest()
        payStay.stayID = details.stayID
        val api = ApiClient()
        if(details.EVSessionID != 0) {

            payStay.EVSessionID = details.EVSessionID
            api.cancelEVSessionAndStay(context, payStay.toString(), ApiClient.findContentView(ownerActivity), cancelCallback)
        }
        else api.cancelPayStay(context, payStay.toString(), ApiClient.findContentView(ownerActivity), cancelCallback)
    }

    /**
     * Runs only after the success image has finished animating out. It hides the image, fades the
     * header in and starts the progress timer, so progress updates begin only after the success
     * reveal.
     */
    private class ImageRevealListener(private val animatedImage: ImageView, private val dialog: StayPaymentDialog, private val appBackgroundHeader: View?): Animation.AnimationListener {

        override fun onAnimationStart(animation: Animation?) {
        }

        override fun onAnimationEnd(animation: Animation?) {
            animatedImage.visibility = View.GONE
            ViewAnimations.animateIn(dialog.context, appBackgroundHeader, null)
            dialog.startProgressTimer()
        }

        override fun onAnimationRepeat(animation: Animation?) {
        }

    }
}
