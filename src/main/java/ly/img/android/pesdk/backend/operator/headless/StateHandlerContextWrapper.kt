package ly.img.android.pesdk.backend.operator.headless

import android.content.Context
import android.content.ContextWrapper

import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.activity.StateHandlerAware

/**
 * Internal context Wrapper to interact with the stateHandler.
 */
class StateHandlerContextWrapper(context: Context = IMGLY.getAppContext()) :
  ContextWrapper(context), StateHandlerAware {
  /**
   * Cache for the stateHandler.
   */
  override lateinit var stateHandler: StateHandler
}
