package ly.img.android.pesdk.backend.model.state.manager

import kotlin.reflect.KClass

/**
 * A document: its settings values and the state models made from them.
 */
interface IDocumentSettings {
  /**
   * The settings values by key, enough to build the document again.
   */
  val asMap: Map<String, Any?>

  /**
   * The document's state model of [type]; one instance for each type in each document.
   */
  operator fun <T : Any> get(type: KClass<T>): T
}
