package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.IDocumentSettings

/**
 * The progress of a document's export.
 */
class ProgressState(@Suppress("UNUSED_PARAMETER") document: IDocumentSettings) {
  /**
   * From 0 to 1.
   */
  @Volatile
  var exportProgress = 0f

  fun notifyExportStart() {
    // Resets the value so an export does not begin at an earlier export's 1.
    exportProgress = 0f
  }
}
