package ly.img.android.pesdk.kotlin_extension

import java.lang.ref.WeakReference
import kotlin.properties.ReadOnlyProperty

/**
 * A read-only property that gives [value] while it is still reachable, else null.
 */
fun <T : Any> weak(value: T): ReadOnlyProperty<Any?, T?> {
  // The value is held only weakly, so this property never keeps it alive.
  val reference = WeakReference(value)
  return ReadOnlyProperty { _, _ -> reference.get() }
}
