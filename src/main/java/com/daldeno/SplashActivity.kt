package com.daldeno

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.daldeno.nativescreen.NativeFonts
import com.daldeno.nativescreen.net.FkApiClient
import com.norsatix.tv.BackendBridge
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The launcher activity. It checks that the backend answers (a light route, off the main thread),
 * then sets [AppState.apiBase] and hands the launch intent's action, data and extras on to
 * [MainActivity]. While it waits it shows its stage; when the server doesn't answer, the error and
 * a retry button. MainActivity sends itself back here whenever apiBase is null.
 */
class SplashActivity : AppCompatActivity() {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private lateinit var progress: ProgressBar
    private lateinit var stageText: TextView
    private lateinit var errorText: TextView
    private lateinit var retryBtn: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        progress = findViewById(R.id.progress)
        stageText = findViewById(R.id.stage_text)
        errorText = findViewById(R.id.error_text)
        retryBtn = findViewById(R.id.retry_btn)
        val versionText = findViewById<TextView>(R.id.version_text)
        NativeFonts.regular(this)?.let { face ->
            stageText.typeface = face
            errorText.typeface = face
            versionText.typeface = face
        }
        NativeFonts.medium(this)?.let { retryBtn.typeface = it }
        versionText.text = "نسخه ${BuildConfig.VERSION_NAME}"
        retryBtn.setOnClickListener { checkServer() }
        checkServer()
    }

    override fun onDestroy() {
        executor.shutdownNow()
        super.onDestroy()
    }

    /** Stage 1: reach the backend set for this build; stage 2 (on an answer): open the app. */
    private fun checkServer() {
        val base = BackendBridge.BASE
        progress.visibility = View.VISIBLE
        stageText.visibility = View.VISIBLE
        stageText.text = "در حال اتصال به سرور…"
        errorText.visibility = View.GONE
        retryBtn.visibility = View.GONE
        executor.execute {
            val failure = runCatching { FkApiClient.signedGet(base, "/subscribers", emptyMap()) }.exceptionOrNull()
            mainHandler.post {
                if (isFinishing || isDestroyed) return@post
                if (failure == null) openApp(base) else showError(failure)
            }
        }
    }

    private fun openApp(base: String) {
        stageText.text = "در حال آماده‌سازی…"
        AppState.apiBase = base
        startActivity(Intent(this, MainActivity::class.java).apply {
            action = intent?.action
            data = intent?.data
            intent?.extras?.let { putExtras(it) }
        })
        finish()
    }

    private fun showError(error: Throwable) {
        progress.visibility = View.GONE
        stageText.visibility = View.GONE
        val noAnswer = "سرور پاسخ نمی‌دهد. اتصال اینترنت را بررسی کنید و دوباره تلاش کنید."
        // The server's own message when it answered with an error; the network's is no text for the screen.
        errorText.text = if (error is FkApiClient.ApiException) UserVisibleError.fromThrowable(error, noAnswer) else noAnswer
        errorText.visibility = View.VISIBLE
        retryBtn.visibility = View.VISIBLE
        retryBtn.requestFocus()
    }
}
