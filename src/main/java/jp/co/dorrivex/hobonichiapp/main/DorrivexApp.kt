/*
 * Sets up the process. onCreate stores the application context in the companion, initializes
 * Firebase and the Facebook SDK, and creates the notification channel. It then runs the account,
 * database and messaging setup in that order. The companion serves process-wide values through the
 * stored context: the version name, the user-agent suffix built from it, the library list text,
 * and the device's maximum texture size, probed once with a throwaway EGL context.
 */
package jp.co.dorrivex.hobonichiapp.main

import android.annotation.SuppressLint
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.opengl.EGL14
import android.opengl.GLES20
import android.os.Build

import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp

import jp.co.dorrivex.hobonichiapp.R
import jp.co.dorrivex.hobonichiapp.account.AccountManager
import jp.co.dorrivex.hobonichiapp.database.DatabaseManager
import jp.co.dorrivex.hobonichiapp.messaging.MessagingManager

class DorrivexApp : Application() {

    /**
     * Request codes of startActivityForResult. Values stay within 16 bits, as FragmentActivity
     * requires, and apart from Facebook's login request code (64206).
     */
    enum class RequestCode(val rawValue: Int) {
        NONE(0),
        REGISTRATION(1),
        SIGN_IN(2),
        CHANGE_EMAIL(3),
        CHANGE_PASSWORD(4),
        RESET_PASSWORD(5),
        CHANGE_NAME(6),
        GOOGLE_SIGN_IN(7),
        BOOKMARK(8),
        WEB_VIEW(9),
        FAVORITES_LIST(10),
        HISTORY_LIST(11),
        START_GUIDE(12)
    }

    override fun onCreate() {
        super.onCreate()
        // Stored before anything else in onCreate, so the setup calls below and any later reader
        // of the companion find it set.
        context = applicationContext
        // FirebaseInitProvider and FacebookInitProvider do this before onCreate where the host
        // installs providers; on a host that does not, the SDKs are still ready. Both skip a
        // second initialization.
        FirebaseApp.initializeApp(this)
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(this)

        createNotificationChannel()

        AccountManager.setupAccount()
        DatabaseManager.setupDatabase()
        MessagingManager.setupMessaging()
    }

    /**
     * MyFirebaseMessagingService posts to this channel; from Android 8 a notification without its
     * channel is not shown.
     */
    private fun createNotificationChannel() {
        // Channels do not exist before Android 8, so nothing is created there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            getString(R.string.notifications_title),
            NotificationManager.IMPORTANCE_DEFAULT
        )
        // Creating a channel whose ID already exists does not add a second one, so this may run on
        // every process start.
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    companion object {
        private const val NOTIFICATION_CHANNEL_ID = "hoboapp_default_notification_channel"

        private val LIBRARIES_WE_USE = listOf(
            "AndroidX (Apache License 2.0)",
            "Material Components for Android (Apache License 2.0)",
            "Firebase / Google Play services (Android Software Development Kit License)",
            "Facebook SDK for Android (Facebook Platform License)",
            "Picasso (Apache License 2.0)",
            "OkHttp (Apache License 2.0)",
            "Retrofit (Apache License 2.0)",
            "Gson (Apache License 2.0)",
            "RxJava / RxAndroid (Apache License 2.0)",
            "RxLifecycle (Apache License 2.0)",
            "EventBus (Apache License 2.0)",
            "Apache Commons Text (Apache License 2.0)",
            "Pikkel (Apache License 2.0)"
        )

        /**
         * Set in onCreate, before any Activity, Service or receiver runs.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
            private set

        /**
         * The version name, with the version code in parentheses when detailed, e.g. "1.0.0 (1)".
         */
        fun getVersionName(detailed: Boolean): String {
            @Suppress("DEPRECATION")
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // With versionName 1.0.0 and versionCode 1, detailed gives "1.0.0 (1)" and plain gives
            // "1.0.0". A missing name becomes an empty string in its place.
            val name = info.versionName.orEmpty()
            @Suppress("DEPRECATION")
            return if (detailed) "$name (${info.versionCode})" else name
        }

        /**
         * Entries are separated by a blank line, so the text shows one library per paragraph.
         */
        fun getLibrariesWeUse(): String = LIBRARIES_WE_USE.joinToString("\n\n")

        /**
         * Appended to the WebView's user agent, so that pages can tell the app's WebView apart.
         */
        val applicationNameForUserAgent: String
            get() = "hoboapp/" + getVersionName(false)

        /**
         * GL_MAX_TEXTURE_SIZE of the device, or null when no EGL context can be made.
         */
        val maxTextureSize: Int? by lazy {
            // The lazy block runs only once. Any failure, including an error on a device without
            // EGL, is kept as null for the rest of the process.
            try {
                queryMaxTextureSize()
            } catch (e: Throwable) {
                null
            }
        }

        private fun queryMaxTextureSize(): Int? {
            val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            val version = IntArray(2)
            // A missing display or a failed initialization returns before the outer try, so
            // eglTerminate runs only on an initialized display.
            if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) return null

            try {
                val configs = arrayOfNulls<android.opengl.EGLConfig>(1)
                val numConfigs = IntArray(1)
                val attributes = intArrayOf(EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE)
                // Asks for one config that can render OpenGL ES 2; no match means no context can
                // be made.
                if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] == 0) return null

                val eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
                // glGetIntegerv needs a current context, and making a context current needs a
                // surface; a 1x1 pbuffer is the smallest that serves.
                val surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                    intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
                try {
                    if (!EGL14.eglMakeCurrent(display, surface, surface, eglContext)) return null
                    val size = IntArray(1)
                    GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0)
                    // The array starts at zero, so a query that writes nothing gives null rather
                    // than 0.
                    return size[0].takeIf { it > 0 }
                } finally {
                    // Releases the current context before destroying the surface and context. This
                    // runs even when eglMakeCurrent failed and returned early.
                    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
                    EGL14.eglDestroySurface(display, surface)
                    EGL14.eglDestroyContext(display, eglContext)
                }
            } finally {
                EGL14.eglTerminate(display)
            }
        }
    }
}
