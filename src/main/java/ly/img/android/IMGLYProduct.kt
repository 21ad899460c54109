package ly.img.android

/**
 * The products of the SDK: the photo editor and the video editor.
 */
enum class IMGLYProduct {
  /**
   * SettingsList parcels a product by its name, so renaming a constant breaks restoring parcels.
   */
  PESDK,
  VESDK,
}
