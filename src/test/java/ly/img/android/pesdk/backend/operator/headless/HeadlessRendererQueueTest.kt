/*
 * Drives the shared render queue through a renderer whose callbacks record each job done, the end
 * of the queue and every progress value. Sources are files of random bytes, and RoxOperator copies
 * each one to out/<name>, so a correct render is checked by comparing bytes. The tests cover job
 * order, progress steps, wake lock release, documents that are not a SettingsList, pausing the
 * queue or one job, cancelling, and a released renderer. tearDown releases the queue singleton
 * after each test, and every test expects job ids to start again at 1.
 */
package ly.img.android.pesdk.backend.operator.headless

import android.graphics.Bitmap
import android.util.Log
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.IDocumentSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class HeadlessRendererQueueTest {
  @get:Rule
  val folder = TemporaryFolder()

  /** "done N", "error N" and "all done", in the order the renderer hears them. */
  private val events = LinkedBlockingQueue<String>()
  /**
   * The callbacks may arrive on another thread than the test's, so events and progress go into
   * concurrent collections.
   */
  private val progress = CopyOnWriteArrayList<Float>()
  private lateinit var renderer: HeadlessRenderer

  /** A document that is neither a SettingsList nor a StateHandler. */
  private class ForeignDocument(settings: SettingsList) : IDocumentSettings by settings

  @Before
  fun setUp() {
    IMGLY.initSDK(RuntimeEnvironment.getApplication())
    renderer = HeadlessRenderer.obtain(
      onDone = { events.add("all done") },
      onJobDone = { events.add("done ${it.id}") },
      onJobProgressChanged = { progress.add(it.progress) }
    )
  }

  @After
  fun tearDown() = HeadlessRendererQueue.getInstance().release()

  /**
   * RoxOperator copies 1024 bytes a call, so 3000 bytes take three calls with progress 1024/3000,
   * 2048/3000 and 1; this is why each job reports three values and every third one is 1.
   */
  private fun source(name: String) = folder.newFile(name).apply { writeBytes(Random.nextBytes(3000)) }

  private fun output(source: File) = File(folder.root, "out/${source.name}")

  private fun document(source: File) = SettingsList(
    IMGLYProduct.PESDK,
    mapOf(LoadState.SOURCE to source.path, EditorSaveState.OUTPUT to output(source).path)
  )

  /**
   * Waits up to 10 seconds and gives null on timeout, so a missing event fails the comparison
   * instead of hanging the test.
   */
  private fun nextEvent() = events.poll(10, TimeUnit.SECONDS)

  @Test
  fun documentsRenderInOrder() {
    val sources = listOf(source("a.bin"), source("b.bin"))
    sources.forEach { renderer.addNewJob(document(it)) }

    assertEquals(listOf("done 1", "done 2", "all done"), List(3) { nextEvent() })
    sources.forEach { assertArrayEquals(it.readBytes(), output(it).readBytes()) }
    assertEquals(2 * 3, progress.size)
    assertEquals(listOf(1f, 1f), progress.filterIndexed { i, _ -> i % 3 == 2 })
    assertTrue(progress[0] < progress[1] && progress[1] < progress[2])
    // The wake lock is expected to be let go once the queue is empty.
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertTrue(renderer.jobs.isEmpty())
  }

  @Test
  fun foreignDocumentsRenderByTheirSourceType() {
    val text = folder.newFile("text.txt").apply { writeText("no picture") }
    val image = folder.newFile("image.png")
    image.outputStream().use {
      Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }

    // The text document is expected to fail as job 1 with an IllegalArgumentException logged as
    // "Job 1 failed" under the tag IMGLY, giving no done event, while the image document after it
    // still renders.
    renderer.addNewJob(ForeignDocument(document(text)))
    renderer.addNewJob(ForeignDocument(document(image)))

    assertEquals(listOf("done 2", "all done"), List(2) { nextEvent() })
    assertArrayEquals(image.readBytes(), output(image).readBytes())
    val log = ShadowLog.getLogsForTag("IMGLY").single()
    assertEquals(Log.ERROR, log.type)
    assertEquals("Job 1 failed", log.msg)
    assertTrue(log.throwable is IllegalArgumentException)
  }

  @Test
  fun pausedQueueRendersAfterResume() {
    val source = source("a.bin")
    renderer.pauseRendering()
    val job = renderer.addNewJob(document(source))

    // Gives the queue time to start a job if the pause were ignored; the job must still be
    // WAITING.
    Thread.sleep(200)
    assertTrue(events.isEmpty())
    assertEquals(RenderJob.State.WAITING, job.state)
    renderer.resumeRendering()

    assertEquals(listOf("done 1", "all done"), List(2) { nextEvent() })
    assertFalse(renderer.isPaused)
  }

  @Test
  fun pausedJobIsSkippedUntilResumed() {
    renderer.pauseRendering()
    val first = renderer.addNewJob(document(source("a.bin")))
    val second = renderer.addNewJob(document(source("b.bin")))
    renderer.pauseJob(first)
    // Pausing the first job moves it behind the second in the job list.
    assertEquals(listOf(second, first), renderer.jobs)
    renderer.resumeRendering()

    assertEquals(listOf("done 2", "all done"), List(2) { nextEvent() })
    // A paused job is left out of the run, which still ends with "all done"; resumeJob queues it
    // again and starts a second run.
    assertEquals(RenderJob.State.PAUSED, first.state)
    renderer.resumeJob(first)

    assertEquals(listOf("done 1", "all done"), List(2) { nextEvent() })
  }

  @Test
  fun canceledJobsStayUnrendered() {
    renderer.pauseRendering()
    val sources = listOf(source("a.bin"), source("b.bin"), source("c.bin"))
    val jobs = sources.map { renderer.addNewJob(document(it)) }
    // The third job is cancelled before any rendering begins.
    renderer.cancelJob(jobs[2])
    // The first job has started when it reports progress; the second has not.
    renderer.onJobProgressChanged = { renderer.cancelAll() }
    renderer.resumeRendering()

    assertEquals("all done", nextEvent())
    assertTrue(events.isEmpty())
    jobs.forEach { assertEquals(RenderJob.State.CANCELED, it.state) }
    assertTrue(renderer.jobs.isEmpty())
    assertTrue(ShadowLog.getLogsForTag("IMGLY").isEmpty())
    assertFalse(output(sources[1]).exists() || output(sources[2]).exists())
  }

  @Test
  fun releasedRendererHearsNothing() {
    val other = LinkedBlockingQueue<String>()
    // A second renderer on the same queue still gets onDone for the job added through the released
    // one, while the released renderer's callbacks record nothing.
    HeadlessRenderer.obtain(onDone = { other.add("all done") })
    renderer.release()

    renderer.addNewJob(document(source("a.bin")))

    assertEquals("all done", other.poll(10, TimeUnit.SECONDS))
    assertTrue(events.isEmpty() && progress.isEmpty())
  }
}
