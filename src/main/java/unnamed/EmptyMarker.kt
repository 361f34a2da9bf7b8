/*
 * Marker interface; its only shown implementation is the singleton EmptyImpl.
 */
package unnamed

interface EmptyMarker {
    object EmptyImpl : EmptyMarker
}
