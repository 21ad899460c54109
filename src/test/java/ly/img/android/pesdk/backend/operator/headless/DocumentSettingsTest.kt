/*
 * Checks that a document's product and settings values come back unchanged after being written as
 * bytes into a WorkManager Data and into a Parcel, and that a render job restored from a Parcel
 * keeps its id, values and progress but comes back waiting. It also checks how LoadState sorts a
 * PNG, a file with video metadata and a plain text file. Robolectric lets Bitmap, Parcel and
 * MediaMetadataRetriever run on the JVM.
 */
package ly.img.android.pesdk.backend.operator.headless

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Parcel
import androidx.work.Data
import java.io.File
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class DocumentSettingsTest {
  @get:Rule
  val folder = TemporaryFolder()

  /**
   * Only the map is compared in the round-trip tests, so the files these paths name never need to
   * exist.
   */
  private val values = mapOf(LoadState.SOURCE to "in.png", EditorSaveState.OUTPUT to "out.png")

  @Test
  fun documentSurvivesBytesInData() {
    val data = Data.Builder()
      .putByteArray("document", SettingsList(IMGLYProduct.VESDK, values).toByteArray())
      .build()

    val document = data.readDocumentSettings("document") as SettingsList

    assertEquals(IMGLYProduct.VESDK, document.product)
    assertEquals(values, document.asMap)
    // A key that holds no bytes gives null rather than throwing.
    assertNull(data.readDocumentSettings("missing"))
  }

  @Test
  fun jobSurvivesParcelAsWaiting() {
    val job = JobImp(7, SettingsList(IMGLYProduct.PESDK, values))
    job.progress = 0.5f
    // The job is PROCESSING when written, yet the assertion below expects WAITING after restoring,
    // so a restored job is queued again while its progress of 0.5 is kept.
    job.state = RenderJob.State.PROCESSING
    val parcel = Parcel.obtain()
    job.writeToParcel(parcel, 0)
    // Rewinds the parcel so that createFromParcel reads from the first written value.
    parcel.setDataPosition(0)

    val restored = JobImp.CREATOR.createFromParcel(parcel)
    parcel.recycle()

    assertEquals(7, restored.id)
    assertEquals(values, restored.document.asMap)
    assertEquals(0.5f, restored.progress)
    assertEquals(RenderJob.State.WAITING, restored.state)
  }

  @Test
  fun loadStateTellsImageVideoAndBroken() {
    val image = folder.newFile("in.png")
    image.outputStream().use {
      // Decoding only the bounds gives outWidth 40 and outHeight 30, so LoadState takes the image
      // branch.
      Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }
    val video = folder.newFile("in.mp4")
    // The file stays empty, so BitmapFactory finds no bounds; the shadow then answers "320" and
    // "240" for this path, which LoadState parses into Size(320, 240).
    ShadowMediaMetadataRetriever.addMetadata(
      DataSource.toDataSource(video.path), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320"
    )
    ShadowMediaMetadataRetriever.addMetadata(
      DataSource.toDataSource(video.path), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240"
    )
    // Neither bounds nor video metadata are read from this file, so the test expects BROKEN, which
    // LoadState pairs with a size of 0 by 0.
    val text = folder.newFile("in.txt").apply { writeText("no picture") }

    // Every call builds a new SettingsList and so a new LoadState, made through its constructor
    // that takes the document.
    fun load(file: File) = SettingsList(IMGLYProduct.PESDK, mapOf(LoadState.SOURCE to file.path))[LoadState::class]
      .apply { loadSourceInfo() }

    assertEquals(LoadState.SourceType.IMAGE, load(image).sourceType)
    assertEquals(40, load(image).sourceSize.width)
    assertEquals(30, load(image).sourceSize.height)
    assertEquals(LoadState.SourceType.VIDEO, load(video).sourceType)
    assertEquals(320, load(video).sourceSize.width)
    assertEquals(240, load(video).sourceSize.height)
    assertEquals(LoadState.SourceType.BROKEN, load(text).sourceType)
  }
}
