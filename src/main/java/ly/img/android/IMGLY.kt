package ly.img.android

import android.content.Context

/**
 * Entry point of the SDK. An app calls [initSDK] once at start.
 */
object IMGLY {
  private lateinit var appContext: Context

  /**
   * Keeps the application context of [context] for the SDK.
   */
  @JvmStatic
  fun initSDK(context: Context) {
    appContext = context.applicationContext
  }

  /**
   * Throws UninitializedPropertyAccessException until initSDK has been called.
   */
  @JvmStatic
  fun getAppContext(): Context = appContext

  @JvmStatic
  fun getAppSystemService(name: String): Any? = appContext.getSystemService(name)
}
