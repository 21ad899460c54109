/*
 * Hands each path in the `sources` property to a headless renderer as a photo document, then
 * blocks until the renderer reports that its queue is done. Each output keeps the source's file
 * name inside the `out` folder. The callbacks only print the job list size, progress, errors and
 * output files.
 */
package ly.img.android.pesdk.backend.operator.headless

import java.io.File
import java.util.concurrent.CountDownLatch
import ly.img.android.IMGLY
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Example, not a test: renders the files named in the system property `sources` (comma-separated)
 * into the folder named by `out`, and prints every event.
 *
 * `mvn -B test -Dtest=HeadlessRendererExample -Dsources=a.png,b.png -Dout=rendered`
 */
@RunWith(RobolectricTestRunner::class)
class HeadlessRendererExample {
  @Test
  fun render() {
    // IMGLY's context is a lateinit, so reading it before initSDK would throw.
    IMGLY.initSDK(RuntimeEnvironment.getApplication())
    // The first onDone releases the await below; because the await has no timeout, it waits
    // forever if onDone never comes.
    val done = CountDownLatch(1)
    val renderer = HeadlessRenderer.obtain(
      onDone = { println("done"); done.countDown() },
      onJobError = { job, error -> println("job ${job.id} error: ${error.message}") },
      onJobListChanged = { jobs -> println("jobs: ${jobs.size}") },
      onJobProgressChanged = { job -> println("job ${job.id}: ${job.progress}") },
      onJobDone = { job -> println("job ${job.id} done: ${job.document[EditorSaveState::class].outputFile}") }
    )
    // Without -Dsources the property is null and the split throws; two sources with the same file
    // name write to the same output.
    System.getProperty("sources").split(",").forEach { source ->
      val output = File(System.getProperty("out"), File(source).name).path
      renderer.addNewJob(
        SettingsList(IMGLYProduct.PESDK, mapOf(LoadState.SOURCE to source, EditorSaveState.OUTPUT to output))
      )
    }
    done.await()
    renderer.release()
  }
}
