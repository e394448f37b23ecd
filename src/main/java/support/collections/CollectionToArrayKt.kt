package support.collections

@JvmField
val EMPTY = arrayOfNulls<Any?>(0)
/**
 * The array is sized from size, but the iterator decides the length, so the result holds exactly
 * the elements iterated.
 */
fun Collection<*>.`toObjectArray`(): Array<Any?> {
    val size = this.size
    // Empty input returns the shared EMPTY array, so every empty result is the same instance.
    if (size == 0) return EMPTY
    val iterator = this.iterator()
    if (!iterator.hasNext()) return EMPTY

    var result = arrayOfNulls<Any?>(size)
    var i = 0
    while (true) {
        result[i] = iterator.next()
        i++

        if (i >= result.size) {
            if (!iterator.hasNext()) return result

            // The iterator yields more elements than the reported size: grow by half.
            var newArrayLen = (result.size * 3 + 1) ushr 1
            // detect overflow due to integer calculations
            if (newArrayLen <= i) {
                // A grown length not above i means the arithmetic overflowed, so the length is
                // capped at Int.MAX_VALUE - 2, or this fails once i has reached that cap.
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newArrayLen = Int.MAX_VALUE - 2
            }
            // Growth example: a full array of 4 grows to (4*3+1) ushr 1 = 6.
            result = result.copyOf(newArrayLen)
        } else if (!iterator.hasNext()) {
            // The iterator gave fewer elements than size, so the result is trimmed to the i filled
            // slots.
            return result.copyOf(i)
        }
    }
}
@Suppress("UNCHECKED_CAST")
fun Collection<*>.`toTypedArray`(`array`: Array<Any?>?): Array<Any?> {
    if (array == null) throw NullPointerException()
    val size = this.size
    if (size == 0) {
        // On empty input the given array comes back with null at index 0 as an end marker, if it
        // has room.
        if (array.size > 0) array[0] = null
        return array
    }

    val iterator = this.iterator()
    if (!iterator.hasNext()) {
        if (array.size > 0) array[0] = null
        return array
    }

    // A larger array of the same component type is allocated when the given one is too small
    var result = if (size <= array.size) {
        array
    } else {
        // componentType keeps the given array's runtime element type.
        java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
    }
    var i = 0
    while (true) {
        result[i] = iterator.next()
        i++

        if (i >= result.size) {
            if (!iterator.hasNext()) return result

            // The iterator yields more elements than the reported size: grow by half.
            var newArrayLen = (result.size * 3 + 1) ushr 1
            // detect overflow due to integer calculations
            if (newArrayLen <= i) {
                if (i >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                newArrayLen = Int.MAX_VALUE - 2
            }
            result = result.copyOf(newArrayLen)
        } else if (!iterator.hasNext()) {
            // When the elements were written into the caller's array, null marks the end instead
            // of trimming. An exactly full array gets no marker.
            if (result === array) {
                array[i] = null
                return array
            }
            return result.copyOf(i)
        }
    }
}
