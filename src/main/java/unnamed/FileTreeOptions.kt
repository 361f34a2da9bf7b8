/*
 * Holds shared NIO option values and picks the follow or no-follow variant for symbolic links from
 * one boolean.
 */
package unnamed

import java.nio.file.FileVisitOption
import java.nio.file.LinkOption

object FileTreeOptions {
    @JvmField
    val noFollowLinkOptions = arrayOf(LinkOption.NOFOLLOW_LINKS)
    @JvmField
    val followLinkOptions = arrayOf<LinkOption>()
    @JvmField
    val noFollowVisitOptions = emptySet<FileVisitOption>()
    @JvmField
    val followVisitOptions = setOf(FileVisitOption.FOLLOW_LINKS)
    /**
     * Following needs no LinkOption, because NIO follows links by default.
     */
    fun linkOptions(followLinks: Boolean): Array<LinkOption> {
        return if (followLinks) followLinkOptions else noFollowLinkOptions
    }

    /**
     * Tree walks follow links only when FOLLOW_LINKS is present.
     */
    fun visitOptions(followLinks: Boolean): Set<FileVisitOption?> {
        return if (followLinks) followVisitOptions else noFollowVisitOptions
    }
}
