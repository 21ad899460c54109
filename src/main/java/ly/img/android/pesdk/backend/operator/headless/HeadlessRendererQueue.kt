package ly.img.android.pesdk.backend.operator.headless

import android.os.Parcel
import android.os.Parcelable

import androidx.work.Data

import ly.img.android.pesdk.backend.model.state.manager.IDocumentSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList

/**
 * Write DocumentSettings into a [ByteArray].
 */
internal fun IDocumentSettings.toByteArray(): ByteArray {
  // The parcel comes from a pool, so it is recycled in finally even when writing fails. The bytes
  // are taken before the recycle.
  return Parcel.obtain().let {
    try {
      it.writeParcelable(this as Parcelable, 0)
      it.marshall()
    } finally {
      it.recycle()
    }
  }
}

/**
 * Instances the DocumentSettings of a [ByteArray] from a [Data] Object.
 */
internal fun Data.readDocumentSettings(key: String): IDocumentSettings? {
  // A missing key yields null without touching a parcel.
  getByteArray(key)?.let { byteArray ->
    return Parcel.obtain().let {
      try {
        it.unmarshall(byteArray, 0, byteArray.size)
        // unmarshall leaves the position at the end of the data, so it must be reset before
        // reading.
        it.setDataPosition(0)
        // The SettingsList class loader is needed to resolve the concrete settings class. A null
        // class loader throws.
        it.readParcelable<Parcelable>(SettingsList::class.java.classLoader!!) as IDocumentSettings?
      } finally {
        it.recycle()
      }
    }
  }
  return null
}
