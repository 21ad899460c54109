package ly.img.android.pesdk.backend.operator.headless

import android.os.Parcelable

import ly.img.android.pesdk.backend.model.state.manager.IDocumentSettings

/**
 * Represents a render job as a part of a [HeadlessRendererQueue].
 */
interface RenderJob : Parcelable {

  /**
   * Represents the current state of the [RenderJob].
   */
  enum class State {
    /** When a Job is added to the Jobs-list, but the Progress is not done yet. */
    WAITING,
    /** When the Job is completely finished. */
    DONE,
    /** When the Job will be processed at the moment. */
    PROCESSING,
    /** When the Job's progress is paused and can be resumed. */
    PAUSED,
    /** When the Job's progress is canceled and can no longer be processed. */
    CANCELED,
  }

  /**
   * The current [State] of the Job.
   */
  val state: State

  /**
   * The progress of the current rendering of the job.
   */
  val progress: Float

  /**
   * The id of this job.
   */
  val id: Int

  /**
   * The document under modification.
   */
  val document: IDocumentSettings
}
