package unnamed

/**
 * Each function passes the array to its wrapper's constructor; element access and mutation follow
 * that wrapper.
 */
fun asBooleanList(array: BooleanArray): BooleanList = BooleanArrayList(array)

fun asLongList(array: LongArray): LongList = LongArrayList(array)

fun asShortList(array: ShortArray): ShortList = ShortArrayList(array)

fun asDoubleList(array: DoubleArray): DoubleList = DoubleArrayIterator(array)

fun asFloatList(array: FloatArray): FloatList = FloatArrayIterator(array)

fun asIntList(array: IntArray): IntList = IntArrayIterator(array)

/**
 * Unlike the others, this one returns a ByteIterator.
 */
fun asByteList(array: ByteArray): ByteIterator = ByteArrayIterator(array)

fun asCharList(array: CharArray): CharList = CharArrayIterator(array)
