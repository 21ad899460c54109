// Stand-in for the SDK's renderer, which is not part of this project: it renders nothing and
// exports by copying the source file to the output file, one part a call.
package ly.img.android.pesdk.backend.operator.rox

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

class RoxOperator(private val stateHandler: StateHandler, val headless: Boolean) {
  private var operations: Array<Class<*>> = emptyArray()
  private var input: FileInputStream? = null
  private var output: FileOutputStream? = null
  private var copied = 0L
  private val buffer = ByteArray(1024)
  private val source by lazy { File(stateHandler.asMap[LoadState.SOURCE] as String) }
  private val length by lazy { source.length() }
  private val saveState by lazy { stateHandler[EditorSaveState::class] }

  fun setExportOperationArray(classes: Array<Class<*>>) {
    operations = classes
  }

  /**
   * Copies the next part of the source and sets the progress; the last part ends the export.
   */
  fun render(force: Boolean) {
    val input = input ?: FileInputStream(source).also { input = it }
    val output = output ?: FileOutputStream(saveState.outputFile).also { output = it }
    val read = input.read(buffer)
    if (read > 0) {
      output.write(buffer, 0, read)
      copied += read
    }
    stateHandler[ProgressState::class].exportProgress =
      if (length > 0) copied.toFloat() / length else 1f
    if (read < 0 || copied >= length) {
      onRelease()
      saveState.setInExportMode(false)
    }
  }

  fun onRelease() {
    input?.close()
    output?.close()
    input = null
    output = null
  }
}
