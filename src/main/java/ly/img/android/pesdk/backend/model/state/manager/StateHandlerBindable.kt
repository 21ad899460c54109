package ly.img.android.pesdk.backend.model.state.manager

/**
 * Something that a [StateHandler] is bound to.
 */
interface StateHandlerBindable {
  /**
   * Settable, so a bound object can be moved to another handler.
   */
  var stateHandler: StateHandler
}
