package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.IMGLYProduct
import kotlin.reflect.KClass

/**
 * The plain document of a [product], built from its settings values.
 */
open class SettingsList(
  val product: IMGLYProduct,
  override val asMap: Map<String, Any?>
) : IDocumentSettings, Parcelable {
  /**
   * Reads in the order writeToParcel writes: the product name first, then the map.
   */
  companion object CREATOR : Parcelable.Creator<SettingsList> {
    @Suppress("DEPRECATION")
    override fun createFromParcel(parcel: Parcel) = SettingsList(
      IMGLYProduct.valueOf(parcel.readString()!!),
      HashMap<String, Any?>().also { parcel.readMap(it, SettingsList::class.java.classLoader) }
    )

    override fun newArray(size: Int) = arrayOfNulls<SettingsList>(size)
  }

  /**
   * The models are not parcelled; a restored list builds them again from asMap.
   */
  private val models = HashMap<KClass<*>, Any>()

  /**
   * Makes a state model when first asked, through its constructor that takes the document.
   */
  @Synchronized
  override fun <T : Any> get(type: KClass<T>): T = type.java.cast(
    models.getOrPut(type) { type.java.getConstructor(IDocumentSettings::class.java).newInstance(this) }
  )

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(product.name)
    // Every value must be a type that Parcel can write, or this throws.
    parcel.writeMap(asMap)
  }

  override fun describeContents(): Int = 0
}
