package ly.img.android.pesdk.backend.operator.headless

import android.os.Parcel
import android.os.Parcelable

import androidx.work.Data

import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.withLock

import ly.img.android.opengl.egl.GLThread
import ly.img.android.pesdk.backend.model.state.manager.IDocumentSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.utils.LockableList

/**
 * The render queue that the [HeadlessRenderer]s share: it renders its jobs one after another on a
 * [GLThread] of its own and hands each event on to every registered renderer.
 */
class HeadlessRendererQueue : HeadlessRendererQueueI {
  companion object {
    private var instance: HeadlessRendererQueue? = null

    /**
     * The shared queue; after [release] a new one.
     */
    @JvmStatic
    @Synchronized
    fun getInstance() = instance ?: HeadlessRendererQueue().also { instance = it }
  }

  private val renderers = CopyOnWriteArrayList<HeadlessRenderer>()

  override var onDone: () -> Unit = { renderers.forEach { it.onDone() } }
  override var onJobListChanged: (LockableList<RenderJob>) -> Unit =
    { jobs -> renderers.forEach { it.onJobListChanged(jobs) } }
  override var onJobDone: (RenderJob) -> Unit = { job -> renderers.forEach { it.onJobDone(job) } }
  override var onJobProgressChanged: (RenderJob) -> Unit =
    { job -> renderers.forEach { it.onJobProgressChanged(job) } }
  override var onJobError: (RenderJob, Throwable) -> Unit =
    { job, error -> renderers.forEach { it.onJobError(job, error) } }

  /**
   * Its lock is held while the queue reads or changes it and while a chunk of a job runs.
   */
  override val jobs = LockableList<RenderJob>()
  override var isPaused = false
    private set

  private var nextId = 1
  private var released = false
  private var renderThread: GLThread? = null
  private val startedJobs = HashSet<RenderJob>()
  private val wakeLock by lazy(HeadlessRendererQueueWakeLock)

  fun registerRenderer(renderer: HeadlessRenderer) {
    renderers.add(renderer)
  }

  fun releaseRenderer(renderer: HeadlessRenderer) {
    renderers.remove(renderer)
  }

  override fun addNewJob(document: IDocumentSettings): RenderJob {
    val job = jobs.withLock { JobImp(nextId++, document).also { jobs.add(it) } }
    onJobListChanged(jobs)
    startRendering()
    return job
  }

  override fun pauseJob(job: RenderJob) = moveJob(job, Int.MAX_VALUE) { it.pause() }

  override fun resumeJob(job: RenderJob) {
    moveJob(job, 0) { it.resume() }
    startRendering()
  }

  override fun pauseRendering() {
    jobs.withLock { isPaused = true }
  }

  override fun resumeRendering() {
    jobs.withLock { isPaused = false }
    startRendering()
  }

  override fun cancelJob(job: RenderJob) {
    jobs.withLock {
      if (!jobs.remove(job)) return
      // JobImp.cancel() releases the job's renderer, which exists only once the job has started.
      job as JobImp
      if (startedJobs.remove(job)) job.cancel() else job.state = RenderJob.State.CANCELED
    }
    onJobListChanged(jobs)
  }

  override fun cancelAll() {
    jobs.withLock { jobs.toList() }.forEach(::cancelJob)
  }

  override fun release() {
    jobs.withLock { released = true }
    renderers.clear()
    synchronized(Companion) {
      if (instance === this) instance = null
    }
  }

  /**
   * Sets the state of a job that is in the list by [change] and moves it to [index], clamped to
   * the list's end.
   */
  private fun moveJob(job: RenderJob, index: Int, change: (JobImp) -> Unit) {
    jobs.withLock {
      if (!jobs.remove(job)) return
      change(job as JobImp)
      jobs.add(index.coerceAtMost(jobs.size), job)
    }
    onJobListChanged(jobs)
  }

  /**
   * Starts the render thread when there is work and it is not running.
   */
  private fun startRendering() = jobs.withLock {
    if (renderThread == null && !isPaused && !released) {
      renderThread = GLThread(::render).takeIf(HeadlessRendererQueueRenderThreadFilter)
      renderThread?.start()
    }
  }

  private fun render() {
    wakeLock.acquire()
    val done = try {
      renderWaitingJobs()
    } finally {
      wakeLock.release()
    }
    if (done) onDone()
  }

  /**
   * Renders the WAITING jobs in queue order and ends the render thread.
   *
   * @return false if the queue was paused or released before all were done.
   */
  private fun renderWaitingJobs(): Boolean {
    while (true) {
      var stopped = false
      val job = jobs.withLock {
        stopped = isPaused || released
        jobs.firstOrNull { it.state == RenderJob.State.WAITING }.also {
          if (stopped || it == null) renderThread = null
        }
      } ?: return !stopped
      if (stopped) return false
      renderJob(job as JobImp)
    }
  }

  /**
   * Renders [job] chunk by chunk, and leaves it where it is if it is paused or canceled in between.
   */
  private fun renderJob(job: JobImp) {
    val error = try {
      do {
        val more = jobs.withLock {
          if (released || job.state == RenderJob.State.PAUSED || job.state == RenderJob.State.CANCELED) {
            return
          }
          startedJobs.add(job)
          job.doAChunkOfWork()
        }
        onJobProgressChanged(job)
      } while (more)
      null
    } catch (error: Throwable) {
      error
    }
    jobs.withLock {
      startedJobs.remove(job)
      jobs.remove(job)
    }
    if (error == null) onJobDone(job) else onJobError(job, error)
    onJobListChanged(jobs)
  }
}

/**
 * Write DocumentSettings into a [ByteArray].
 */
internal fun IDocumentSettings.toByteArray(): ByteArray {
  // The parcel comes from a pool, so it is recycled in finally even when writing fails. The bytes
  // are taken before the recycle.
  return Parcel.obtain().let {
    try {
      it.writeParcelable(this as Parcelable, 0)
      it.marshall()
    } finally {
      it.recycle()
    }
  }
}

/**
 * Instances the DocumentSettings of a [ByteArray] from a [Data] Object.
 */
internal fun Data.readDocumentSettings(key: String): IDocumentSettings? {
  // A missing key yields null without touching a parcel.
  getByteArray(key)?.let { byteArray ->
    return Parcel.obtain().let {
      try {
        it.unmarshall(byteArray, 0, byteArray.size)
        // unmarshall leaves the position at the end of the data, so it must be reset before
        // reading.
        it.setDataPosition(0)
        // The SettingsList class loader is needed to resolve the concrete settings class. A null
        // class loader throws.
        it.readParcelable<Parcelable>(SettingsList::class.java.classLoader!!) as IDocumentSettings?
      } finally {
        it.recycle()
      }
    }
  }
  return null
}
