package ly.img.android.pesdk.ui.activity

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * Something that knows its [StateHandler].
 */
interface StateHandlerAware {
  /**
   * Read-only here, unlike StateHandlerBindable, whose handler can be set.
   */
  val stateHandler: StateHandler
}
