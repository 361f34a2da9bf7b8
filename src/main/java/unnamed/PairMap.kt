/*
 * Generic interface over key type K and value type V that declares no members.
 */
package unnamed

interface PairMap<K, V>
