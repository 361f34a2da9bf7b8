/*
 * Makes primitive arrays traversable once. Despite the List aliases imported above, every function
 * returns a primitive iterator of the matching element type, never a list.
 */
package unnamed

import kotlin.collections.BooleanIterator as BooleanList
import kotlin.collections.LongIterator as LongList
import kotlin.collections.ShortIterator as ShortList
import kotlin.collections.DoubleIterator as DoubleList
import kotlin.collections.FloatIterator as FloatList
import kotlin.collections.IntIterator as IntList
import kotlin.collections.CharIterator as CharList

/**
 * Each call gives a fresh iterator that starts at index 0 and reads the array live, so writes to
 * elements not yet reached show up.
 */
fun asBooleanList(array: BooleanArray): BooleanList = array.iterator()

fun asLongList(array: LongArray): LongList = array.iterator()

fun asShortList(array: ShortArray): ShortList = array.iterator()

fun asDoubleList(array: DoubleArray): DoubleList = DoubleArrayIterator(array)

fun asFloatList(array: FloatArray): FloatList = FloatArrayIterator(array)

fun asIntList(array: IntArray): IntList = IntArrayIterator(array)

fun asByteList(array: ByteArray): ByteIterator = ByteArrayIterator(array)

fun asCharList(array: CharArray): CharList = CharArrayIterator(array)
