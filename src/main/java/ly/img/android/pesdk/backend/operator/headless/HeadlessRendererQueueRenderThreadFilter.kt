package ly.img.android.pesdk.backend.operator.headless

import ly.img.android.opengl.egl.GLThread

/**
 * Headless renderer internal render thread filter.
 *
 * @see GLThread
 */
internal object HeadlessRendererQueueRenderThreadFilter : (GLThread) -> Boolean {
  /**
   * Accepts only GL threads that will not stay running once their work is done.
   */
  override fun invoke(glThread: GLThread) = !glThread.willStayRunning()
}
