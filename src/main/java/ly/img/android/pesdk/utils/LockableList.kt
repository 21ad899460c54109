package ly.img.android.pesdk.utils

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/**
 * A list that carries its own lock, for lists that are shared across threads. Hold the lock
 * (e.g. with `withLock`) while reading or changing it.
 */
class LockableList<T> : ArrayList<T>(), Lock by ReentrantLock()
