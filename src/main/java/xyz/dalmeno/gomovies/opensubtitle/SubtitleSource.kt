/*
 * Names the two subtitle sources as enum constants.
 */
package xyz.dalmeno.gomovies.opensubtitle

enum class SubtitleSource {
  OPENSUBTITLE,
  SUBSCENE
}
