// Stand-in for the SDK's GL thread: a plain thread that runs its target, with no EGL.
package ly.img.android.opengl.egl

open class GLThread(target: Runnable) : Thread(target, "GLThread") {
  /**
   * Whether the thread keeps running once its work is done; a plain one ends.
   */
  open fun willStayRunning() = false
}
