package ly.img.android.pesdk.backend.operator.headless

import android.util.Log
import ly.img.android.pesdk.kotlin_extension.weak
import ly.img.android.pesdk.utils.LockableList

/**
 * Creates a new Renderer form the [HeadlessRendererQueue]
 * @param backend The object where render calls should be send to
 */
class HeadlessRenderer(backend: HeadlessRendererQueue = HeadlessRendererQueue.getInstance()) :
  HeadlessRendererQueueI by backend {
  private var released: Boolean = false
  /**
   * Held weakly so this renderer does not keep the queue alive; release() is skipped silently once
   * the queue has been collected.
   */
  private val backendInstance by weak(backend)
  /**
   * This function will be called of Renderer is done with rendering all Jobs
   *
   * @see onJobListChanged
   * @see onJobDone
   * @see onJobError
   * @see onJobProgressChanged
   */
  override var onDone: () -> Unit = {}
  /**
   * This function will be to inform that a Job is done
   *
   * @see onJobListChanged
   * @see onDone
   * @see onJobError
   * @see onJobProgressChanged
   */
  override var onJobDone: (renderJob: RenderJob) -> Unit = {}
  /**
   * This function will be to inform that a Job is finished but crashed during rendering
   *
   * @see onJobDone
   * @see onJobListChanged
   * @see onDone
   * @see onJobProgressChanged
   */
  override var onJobError: (renderJob: RenderJob, ex: Throwable) -> Unit = { _, _ -> }
  /**
   * This function will inform if the unfinished Jobs changed
   *
   * @see onJobError
   * @see onJobDone
   * @see onDone
   * @see onJobProgressChanged
   */
  override var onJobListChanged: (runningJobs: LockableList<RenderJob>) -> Unit = {}
  /**
   * This function will be called when the progress of a job changes
   *
   * @see onJobError
   * @see onJobListChanged
   * @see onDone
   * @see onJobDone
   */
  override var onJobProgressChanged: (renderJob: RenderJob) -> Unit = {}

  /**
   * Registration happens during construction, before obtain() assigns the callbacks, so events
   * arriving in between reach the no-op defaults.
   */
  init {
    backend.registerRenderer(this)
  }
  
  /**
   * This Function should be called to clear the resources.
   * This should called if the Eventhandler should not longer be Triggered
   */
  override fun release() {
    // Set before unregistering; the flag is only written here and never reset, so a released
    // renderer is not meant to be reused.
    released = true
    // Unregisters from the weakly held queue, not the constructor argument, so a collected queue
    // is not pinned by this call.
    backendInstance?.releaseRenderer(this)
  }
  
  companion object {
    /**
     * Create a Renderer with a fluid config structure
     *
     * @param onDone This function will be called if Renderer is done with rendering all Jobs
     * @param onJobDone This function will be to inform that a Job is done
     * @param onJobError This function will be to inform that a Job is finished but crashed during rendering
     * @param onJobListChanged This function will inform if the unfinished Jobs changed
     * @param onJobProgressChanged This function will be called when the progress of a job changes
     */
    internal fun obtain(
      onDone: () -> Unit = { },
      onJobError: (renderJob: RenderJob, ex: Throwable) -> Unit = { job, error ->
        Log.e(
          "IMGLY",
          "Job ${job.id} failed",
          error
        )
      },
      onJobListChanged: (runningJobs: LockableList<RenderJob>) -> Unit = { },
      onJobProgressChanged: (renderJob: RenderJob) -> Unit = { },
      onJobDone: (renderJob: RenderJob) -> Unit = { }
    ): HeadlessRenderer {
      // Always uses the shared queue instance; obtain() offers no way to pass another backend.
      val renderer = HeadlessRenderer()
      // Callbacks are plain vars, so they can still be replaced after obtain() returns.
      renderer.onDone = onDone
      renderer.onJobDone = onJobDone
      // Unless overridden, failures are logged under the "IMGLY" tag with the job id and stack
      // trace.
      renderer.onJobError = onJobError
      renderer.onJobListChanged = onJobListChanged
      renderer.onJobProgressChanged = onJobProgressChanged

      return renderer
    }
  }
}
