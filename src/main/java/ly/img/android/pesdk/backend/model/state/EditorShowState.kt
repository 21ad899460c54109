package ly.img.android.pesdk.backend.model.state

import android.graphics.Rect

import ly.img.android.pesdk.backend.model.state.manager.IDocumentSettings

/**
 * What the editor shows of a document.
 */
class EditorShowState(@Suppress("UNUSED_PARAMETER") document: IDocumentSettings) {
  /**
   * The area to render.
   */
  val previewArea = Rect()

  fun setPreviewSize(x: Int, y: Int, width: Int, height: Int) {
    // Rect takes edges, not a size: (10, 20, 100, 50) gives right 110 and bottom 70.
    previewArea.set(x, y, x + width, y + height)
  }
}
