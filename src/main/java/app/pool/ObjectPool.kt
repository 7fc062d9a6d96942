/*
 * Holds up to maxSize objects for reuse as a stack: release pushes at index size, and acquire pops
 * the most recent one or returns null when empty.
 */
package app.pool

class ObjectPool(maxSize: Int) {
  private val pool: Array<Any?>
  private var size = 0

  constructor() : this(256)

  init {
    if (maxSize <= 0) throw IllegalArgumentException("The max pool size must be > 0")
    this.pool = arrayOfNulls(maxSize)
  }

  fun acquire(): Any? {
    return if (size > 0) {
      val i = size - 1
      val instance = pool[i] // will never be out of bounds
      // Clearing the slot stops the pool from keeping a reference to an instance it has handed
      // out.
      pool[i] = null
      --size
      instance
    } else {
      null // Pool is empty.
    }
  }

  fun release(instance: Any) {
    if (size < pool.size) {
      pool[size] = instance
      ++size
    } else {
      // Pool is full, resource not pooled.
    }
  }

  fun releaseChecked(instance: Any): Boolean {
    // An identity scan over the filled slots; a duplicate throws IllegalStateException, while
    // plain release never checks.
    check(!(0 until size).any { pool[it] === instance }) { "Already in the pool!" }
    return if (size < pool.size) {
      pool[size] = instance
      ++size
      true
    } else {
      false
    }
  }
}
