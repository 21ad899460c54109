package ly.img.android.pesdk.backend.model.state

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.Size

import ly.img.android.pesdk.backend.model.state.manager.IDocumentSettings

/**
 * The source of a document: the file path under [SOURCE], and what kind of file it is.
 */
class LoadState(private val document: IDocumentSettings) {
  companion object {
    const val SOURCE = "LoadState.SOURCE"
  }

  enum class SourceType {
    UNKNOWN,
    BROKEN,
    IMAGE,
    VIDEO,
  }

  @Volatile
  var sourceType = SourceType.UNKNOWN
    private set
  @Volatile
  var sourceSize = Size(0, 0)
    private set

  /**
   * Reads the type and size of the source: an image's bounds, else a video's size, else BROKEN.
   */
  fun loadSourceInfo() {
    val path = document.asMap[SOURCE] as String?
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // Only the bounds are read, not the pixels; a file that is no image leaves outWidth at -1.
    BitmapFactory.decodeFile(path, bounds)
    if (bounds.outWidth > 0 && bounds.outHeight > 0) {
      sourceSize = Size(bounds.outWidth, bounds.outHeight)
      sourceType = SourceType.IMAGE
      return
    }
    // Reached only when the file is no image.
    val retriever = MediaMetadataRetriever()
    val videoSize = try {
      retriever.setDataSource(path)
      val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
      val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
      // A width or height that is not a number throws NumberFormatException, caught below as
      // BROKEN.
      if (width != null && height != null) Size(width.toInt(), height.toInt()) else null
    } catch (e: RuntimeException) {
      // An invalid path or an unreadable file also ends here, so the type becomes BROKEN.
      null
    } finally {
      retriever.release()
    }
    sourceType = if (videoSize != null) SourceType.VIDEO else SourceType.BROKEN
    sourceSize = videoSize ?: Size(0, 0)
  }
}
