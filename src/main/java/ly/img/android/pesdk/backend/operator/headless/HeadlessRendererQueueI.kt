package ly.img.android.pesdk.backend.operator.headless

import ly.img.android.pesdk.backend.model.state.manager.IDocumentSettings
import ly.img.android.pesdk.utils.LockableList

/**
 * Contract of a render queue. Jobs are shared through a LockableList, and every change to that
 * list is reported through onJobListChanged.
 */
interface HeadlessRendererQueueI {
  /**
   * Triggered when rendering of the whole queue is done.
   *
   * @see addNewJob
   */
  var onDone: () -> Unit
  /**
   * Triggered when the jobs list has changed.
   *
   * @see addNewJob
   * @see cancelAll
   * @see cancelJob
   */
  var onJobListChanged: (LockableList<RenderJob>) -> Unit
  /**
   * Triggered when a job is done.
   *
   * @see addNewJob
   */
  var onJobDone: (RenderJob) -> Unit
  /**
   * Triggered when a job reports a progress.
   *
   * @see addNewJob
   */
  var onJobProgressChanged: (RenderJob) -> Unit
  /**
   * Triggered when an exception occurs while exporting a job. At this point the rendering of this
   * job will have stopped.
   *
   * @see addNewJob
   */
  var onJobError: (RenderJob, Throwable) -> Unit

  /**
   * Starts a new render job on the queue.
   */
  fun addNewJob(document: IDocumentSettings): RenderJob

  /**
   * Returns the queue rendering state.
   */
  val isPaused: Boolean

  /**
   * Returns a list off all current queue entries.
   */
  val jobs: LockableList<RenderJob>

  /**
   * Pauses rendering a job immediately and moves it to the end of
   * the waiting list.
   */
  fun pauseJob(job: RenderJob)

  /**
   * Pauses the rendering of the queue immediately.
   * This will not pause a already started task.
   */
  fun pauseRendering()

  /**
   * Resumes the rendering of the queue.
   */
  fun resumeRendering()

  /**
   * Put a job directly to the top of the queue so that it is rendered as soon as possible.
   */
  fun resumeJob(job: RenderJob)

  /**
   * Cancels the rendering of a job immediately
   * (if it was currently rendered it will be stopped).
   *
   * If the job is done or not currently cancelable then nothing should happen.
   */
  fun cancelJob(job: RenderJob)

  /**
   * Cancels the whole render queue.
   */
  fun cancelAll()

  /**
   * Call this function if this queue is no longer needed.
   * This will release some internal resources and release the render if needed.
   */
  fun release()
}
