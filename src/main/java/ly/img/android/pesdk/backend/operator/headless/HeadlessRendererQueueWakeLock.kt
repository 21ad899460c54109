/*
 * Builds the partial wake lock that the render queue creates lazily and holds while its render
 * thread works through the jobs.
 */
package ly.img.android.pesdk.backend.operator.headless

import android.content.Context
import android.os.PowerManager

import ly.img.android.IMGLY

/**
 * Headless renderer internal wake lock.
 *
 * @see PowerManager.newWakeLock
 */
internal object HeadlessRendererQueueWakeLock : () -> PowerManager.WakeLock {
  override fun invoke(): PowerManager.WakeLock {
    @Suppress("DEPRECATION")
    val wakeLock = (IMGLY.getAppSystemService(Context.POWER_SERVICE) as PowerManager)
      .newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK,
        "RenderService_${System.currentTimeMillis()}"
      )
    // Counted, so each acquire keeps the CPU awake until a matching release.
    wakeLock.setReferenceCounted(true)
    return wakeLock
  }

}
