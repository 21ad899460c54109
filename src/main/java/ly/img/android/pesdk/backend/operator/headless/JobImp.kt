/*
 * Holds one queued render job and runs it in steps. The first doAChunkOfWork call builds a
 * StateHandler, a RoxOperator and the export state from the document, and every call then renders
 * one step and copies the export progress. The job ends once EditorSaveState leaves export mode,
 * which sets DONE and releases the renderer. Cancel sets CANCELED and also releases the renderer,
 * so it needs the job to have been started. Id, document and progress go through the Parcel in
 * that order.
 */
package ly.img.android.pesdk.backend.operator.headless

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.WorkerThread

import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.manager.IDocumentSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.operator.rox.RoxOperator

/**
 * The implementation of a [RenderJob].
 */
@WorkerThread
class JobImp(
  override val id: Int,
  override val document: IDocumentSettings
) :
  StateHandlerBindable,
  RenderJob {
  companion object CREATOR : Parcelable.Creator<JobImp> {
    override fun createFromParcel(parcel: Parcel) = JobImp(parcel)

    override fun newArray(size: Int) = arrayOfNulls<JobImp>(size)
  }

  override var progress: Float = 0f
  override var state: RenderJob.State = RenderJob.State.WAITING
  override lateinit var stateHandler: StateHandler

  /**
   * Assigned only in start, so cancel and stop need at least one doAChunkOfWork call before them.
   */
  private lateinit var renderer: RoxOperator
  private lateinit var context: Context

  /**
   * Resolved on first use, which comes only after start has assigned stateHandler.
   */
  private val saveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }
  private val progressState by lazy { stateHandler.getStateModel(ProgressState::class.java) }

  /**
   * Create a instance of Job by reading it from a [Parcel].
   */
  constructor(parcel: Parcel) : this(
    parcel.readInt(),
    (parcel.readParcelable<Parcelable>(IDocumentSettings::class.java.classLoader!!)!!
        as IDocumentSettings)
  ) {
    // Read after the id and the document, in the same order that writeToParcel writes them.
    progress = parcel.readFloat()
  }

  private fun start() {
    document[LoadState::class].loadSourceInfo()

    context = StateHandlerContextWrapper()
    // A document that is already a StateHandler is reused with the new context, and a SettingsList
    // is wrapped directly. Any other document is copied into a SettingsList whose product comes
    // from the source type: IMAGE gives PESDK, VIDEO gives VESDK, and every other type throws.
    stateHandler = when {
      document is StateHandler -> {
        document.context = context
        document
      }
      document is SettingsList -> {
        StateHandler(context, document)
      }
      else -> {
        when (val sourceType = document[LoadState::class].sourceType) {
          LoadState.SourceType.IMAGE -> IMGLYProduct.PESDK
          LoadState.SourceType.VIDEO -> IMGLYProduct.VESDK
          LoadState.SourceType.BROKEN ->
            throw IllegalArgumentException("Source Type not readable")
          LoadState.SourceType.UNKNOWN ->
            throw IllegalStateException(
              "Error loading SourceType." +
                " Document implementation is probably unstable or has changed"
            )
          else -> {
            throw NotImplementedError("$sourceType, " +
              "is not implemented yet.")
          }
        }.let { product ->
          StateHandler(
            context,
            object : SettingsList(product, document.asMap) { }
          )
        }
      }
    }
    (stateHandler.context as StateHandlerContextWrapper).stateHandler = stateHandler

    val loadState = stateHandler[LoadState::class]

    loadState.loadSourceInfo()

    // Uses the source size read by loadSourceInfo just above, so the preview spans from 0,0 to the
    // source's full width and height.
    stateHandler[EditorShowState::class].setPreviewSize(
      0, 0,
      loadState.sourceSize.width,
      loadState.sourceSize.height
    )

    renderer = RoxOperator(stateHandler, true).apply {
      setExportOperationArray(stateHandler[EditorSaveState::class].exportOperatorClasses)
    }
    // Export mode is switched on here, and doAChunkOfWork keeps reporting more work for as long as
    // it stays on.
    saveState.prepareOutputHeadless()
    saveState.setInExportMode(true)

    progressState.notifyExportStart()
  }

  fun resume() {
    state = RenderJob.State.WAITING
  }

  fun pause() {
    state = RenderJob.State.PAUSED
  }

  fun cancel() {
    state = RenderJob.State.CANCELED
    renderer.onRelease()
  }

  private fun stop() {
    state = RenderJob.State.DONE
    renderer.onRelease()
  }

  /**
   * Process a small amount of time of the job.
   *
   * If the job is uninitialized the job wil set up.
   *
   * @return true if the job is not done yet.
   */
  fun doAChunkOfWork(): Boolean {
    state = RenderJob.State.PROCESSING

    // Whether renderer is initialized is the first-call test, so setup runs only once per job.
    if (!this::renderer.isInitialized) {
      start()
    }
    renderer.render(false)
    progress = progressState.exportProgress
    // Export mode turning off is the done signal: the job becomes DONE, its renderer is released,
    // and returning false ends the queue's chunk loop.
    return if (!saveState.isInExportMode) {
      stop()
      false
    } else {
      true
    }
  }

  /** Parcelable methods */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeInt(id)
    parcel.writeParcelable(document as Parcelable, flags)
    parcel.writeFloat(progress)
  }

  override fun describeContents(): Int = 0
}
