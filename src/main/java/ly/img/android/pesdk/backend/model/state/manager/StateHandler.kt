package ly.img.android.pesdk.backend.model.state.manager

import android.content.Context

/**
 * Gives the state models of a [settingsList] to the parts that work on it in a [context].
 */
class StateHandler(
  var context: Context,
  val settingsList: SettingsList
) : IDocumentSettings by settingsList {
  /**
   * The models come from the settings list, so they are shared with it.
   */
  fun <T : Any> getStateModel(type: Class<T>): T = settingsList[type.kotlin]
}
