package unnamed

import java.io.IOException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement
import unnamed.FilePath.Companion.toFilePath

@IgnoreJRERequirement
class NioFileSystem : JvmFileSystem() {
  @Throws(IOException::class)
  override fun readMetadata(path: FilePath): PathMetadata? {
    val nioPath = path.toNioPath()

    val attributes: BasicFileAttributes = try {
      // NOFOLLOW_LINKS describes the link itself, so a symlink is reported as a link and its
      // target is read separately.
      Files.readAttributes(nioPath, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
    } catch (e: FileSystemException) {
      // A FileSystemException, such as a missing file, gives null; other IOExceptions propagate to
      // the caller.
      return null
    }

    // The target is read only for a symlink; other paths have none.
    val symlinkTarget: Path? = if (attributes.isSymbolicLink) Files.readSymbolicLink(nioPath) else null

    return PathMetadata(
      isRegularFile = attributes.isRegularFile,
      isDirectory = attributes.isDirectory,
      symlinkTarget =
        if (symlinkTarget != null) symlinkTarget.toFilePath()
        else null,
      size = attributes.size(),
      createdAtMillis = attributes.creationTime()?.fileTimeToMillis(),
      lastModifiedAtMillis = attributes.lastModifiedTime()?.fileTimeToMillis(),
      lastAccessedAtMillis = attributes.lastAccessTime()?.fileTimeToMillis(),
    )
  }

  // A time of zero means the file system does not report it.
  fun FileTime.fileTimeToMillis(): Long? {
    return this.toMillis().takeIf { it != 0L }
  }

  @Override
  override fun toString(): String = "NioSystemFileSystem"
}
