package ly.img.android.pesdk.backend.model.state

import java.io.File

import ly.img.android.pesdk.backend.model.state.manager.IDocumentSettings

/**
 * The output of a document: the file path under [OUTPUT], and whether it is being exported.
 */
class EditorSaveState(private val document: IDocumentSettings) {
  companion object {
    const val OUTPUT = "EditorSaveState.OUTPUT"
  }

  @Volatile
  private var exportMode = false

  val isInExportMode: Boolean
    get() = exportMode

  /**
   * The operations of the export, handed to the renderer; the headless export needs none.
   */
  val exportOperatorClasses: Array<Class<*>> = emptyArray()

  /**
   * The output file, resolved by [prepareOutputHeadless].
   */
  lateinit var outputFile: File
    private set

  fun setInExportMode(inExportMode: Boolean) {
    exportMode = inExportMode
  }

  /**
   * Resolves the output file and makes its folder.
   */
  fun prepareOutputHeadless() {
    // Throws if OUTPUT is missing or not a String; a relative path resolves against the working
    // directory.
    outputFile = File(document.asMap[OUTPUT] as String).absoluteFile
    // The result of mkdirs is ignored, and a folder that already exists is fine.
    outputFile.parentFile?.mkdirs()
  }
}
