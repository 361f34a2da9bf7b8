/*
 * Describes one playable stream: its address plus the label, quality, headers, subtitle and
 * request details needed to fetch it. Instances pass between Android components as Parcelables.
 * writeToParcel and createFromParcel walk the same fields in the same order, and customHeaders is
 * framed by a presence flag and a count. updateFileSize fills fileSize in megabytes by sending a
 * HEAD request through fetchContentLength, using the referer, origin and user agent set on the
 * object. equals and hashCode cover every constructor field, so two links are equal only when all
 * of them match.
 */
package xyz.dalmeno.gomovies.model

import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import java.net.HttpURLConnection
import java.net.URL

/**
 * quality defaults to 720 and method to "get". Every other string defaults to empty rather than
 * null, which matters because the parcel code reads each string back with !!.
 */
class LinkPlay(
    var linkOriginal: String,
    var label: String,
    var quality: Int = 720,
    var fileSize: Int = 0,
    var referer: String = "",
    var cookie: String = "",
    var origin: String = "",
    var subtitle: String = "",
    var isEmbed: Boolean = false,
    var subtitleType: String = "",
    var range: String = "",
    var type: String = "",
    var userAgent: String = "",
    var provider: String = "",
    var method: String = "get",
    var requestBody: String = "",
    var customHeaders: Map<String, String>? = null
) : Parcelable {

    /**
     * Captures linkOriginal on first read only. Once resolvedLink or link has been read, later
     * assignments to linkOriginal no longer change them.
     */
    private val linkLazy = lazy { linkOriginal }

    /**
     * fetchContentLength and updateFileSize use the live linkOriginal, not this captured value.
     */
    val resolvedLink get() = linkLazy.value

    /** The label, under the name Fstream365 reads it by. */
    val source get() = label

    /** The address to play, under the name the player reads it by. */
    val link get() = resolvedLink

    /**
     * The new value applies to requests built afterwards, such as the HEAD request in
     * fetchContentLength.
     */
    fun setRefererHeader(value: String) {
        referer = value
    }

    fun setOriginHeader(value: String) {
        origin = value
    }

    /**
     * This blocks on network I/O, so it must run off the Android main thread. Exceptions from
     * fetchContentLength are not caught here.
     */
    fun updateFileSize() {
        // Any address starting with "http" is probed, which covers both http and https.
        if (linkOriginal.startsWith("http")) {
            val size = fetchContentLength()
            Log.wtf("DataModel", "generateFileSize: $size")
            // A result of 0 or -1 (length unknown) leaves the previous fileSize untouched.
            if (size > 0) {
                // Integer division gives whole megabytes: 157,286,400 bytes becomes 150, and
                // anything below 1,048,576 bytes becomes 0.
                fileSize = size / (1024 * 1024)
            }
        }
    }

    // Sends a HEAD request and returns the reported Content-Length
    fun fetchContentLength(): Int {
        // An address without a supported protocol throws MalformedURLException here, and the
        // exception reaches the caller.
        val url = URL(linkOriginal)
        val conn = url.openConnection() as HttpURLConnection
        // Headers are added only when set, so empty fields send no header at all. cookie and
        // customHeaders are not sent on this request.
        if (referer.isNotEmpty()) conn.addRequestProperty("Referer", referer)
        if (origin.isNotEmpty()) conn.addRequestProperty("Origin", origin)
        if (userAgent.isNotEmpty()) conn.addRequestProperty("User-Agent", userAgent)
        // HEAD asks for headers only, so the stream body isn't downloaded.
        conn.requestMethod = "HEAD"
        try {
            conn.connect()
            // HttpURLConnection reports -1 when the server gives no length, or when the length
            // exceeds Int range. Files over about 2 GiB therefore read as unknown.
            return conn.contentLength
        } finally {
            // finally runs whether connect succeeds or throws, so the connection is released on
            // both paths.
            conn.disconnect()
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here is the wire format. createFromParcel must read the fields in exactly
     * this order, so any new field has to be added at the same position in both methods.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeString(linkOriginal)
            writeString(label)
            writeInt(quality)
            writeInt(fileSize)
            writeString(referer)
            writeString(cookie)
            writeString(origin)
            writeString(subtitle)
            // The Boolean travels as 1 or 0 and is decoded with != 0.
            writeInt(if (isEmbed) 1 else 0)
            writeString(subtitleType)
            writeString(range)
            writeString(type)
            writeString(userAgent)
            writeString(provider)
            writeString(method)
            writeString(requestBody)
            // A 0 flag marks null. A 1 is followed by the entry count, then key and value strings
            // for each entry. For example, {"A":"1"} writes 1, 1, "A", "1".
            if (customHeaders == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeInt(customHeaders!!.size)
                customHeaders!!.forEach {
                    writeString(it.key)
                    writeString(it.value)
                }
            }
        }
    }

    /**
     * Naming the companion CREATOR puts a static CREATOR field on the class, which is where
     * Android looks for the Parcelable creator.
     */
    companion object CREATOR : Parcelable.Creator<LinkPlay> {
        override fun createFromParcel(parcel: Parcel): LinkPlay {
            // Each !! assumes the writer never wrote a null string; a null at any of these
            // positions throws here.
            val linkOriginal = parcel.readString()!!
            val label = parcel.readString()!!
            val quality = parcel.readInt()
            val fileSize = parcel.readInt()
            val referer = parcel.readString()!!
            val cookie = parcel.readString()!!
            val origin = parcel.readString()!!
            val subtitle = parcel.readString()!!
            val isEmbed = parcel.readInt() != 0
            val subtitleType = parcel.readString()!!
            val range = parcel.readString()!!
            val type = parcel.readString()!!
            val userAgent = parcel.readString()!!
            val provider = parcel.readString()!!
            val method = parcel.readString()!!
            val requestBody = parcel.readString()!!

            // Arguments are evaluated left to right. The header reads in the last argument
            // therefore run after every read above, matching the write order.
            return LinkPlay(
                linkOriginal = linkOriginal,
                label = label,
                quality = quality,
                fileSize = fileSize,
                referer = referer,
                cookie = cookie,
                origin = origin,
                subtitle = subtitle,
                isEmbed = isEmbed,
                subtitleType = subtitleType,
                range = range,
                type = type,
                userAgent = userAgent,
                provider = provider,
                method = method,
                requestBody = requestBody,
                if (parcel.readInt() == 0) null else (0 until parcel.readInt()).associate {
                    // The first readInt is the presence flag and the second is the count. Each
                    // pair is read key first, and associate keeps the last value if a key repeats.
                    parcel.readString()!! to parcel.readString()!!
                }
            )
        }

        override fun newArray(size: Int): Array<LinkPlay?> {
            return arrayOfNulls(size)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LinkPlay) return false

        // customHeaders is compared with Map equality, so the same entries in a different order
        // are equal, and null equals only null.
        return linkOriginal == other.linkOriginal &&
                label == other.label &&
                quality == other.quality &&
                fileSize == other.fileSize &&
                referer == other.referer &&
                cookie == other.cookie &&
                origin == other.origin &&
                subtitle == other.subtitle &&
                isEmbed == other.isEmbed &&
                subtitleType == other.subtitleType &&
                range == other.range &&
                type == other.type &&
                userAgent == other.userAgent &&
                provider == other.provider &&
                method == other.method &&
                requestBody == other.requestBody &&
                customHeaders == other.customHeaders
    }

    /**
     * Folds the same fields as equals with the multiplier 31, so equal objects hash equally. A
     * null customHeaders contributes 0.
     */
    override fun hashCode(): Int {
        var result = linkOriginal.hashCode()
        result = 31 * result + label.hashCode()
        result = 31 * result + quality.hashCode()
        result = 31 * result + fileSize.hashCode()
        result = 31 * result + referer.hashCode()
        result = 31 * result + cookie.hashCode()
        result = 31 * result + origin.hashCode()
        result = 31 * result + subtitle.hashCode()
        result = 31 * result + (if (isEmbed) 1 else 0)
        result = 31 * result + subtitleType.hashCode()
        result = 31 * result + range.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + userAgent.hashCode()
        result = 31 * result + provider.hashCode()
        result = 31 * result + method.hashCode()
        result = 31 * result + requestBody.hashCode()
        result = 31 * result + (customHeaders?.hashCode() ?: 0)
        return result
    }

    /**
     * Prints every field in constructor order, with each value exactly as it stands.
     */
    override fun toString(): String {
        return "LinkPlay(linkOriginal=$linkOriginal, label=$label, quality=$quality, fileSize=$fileSize, referer=$referer, cookie=$cookie, origin=$origin, subtitle=$subtitle, isEmbed=$isEmbed, subtitleType=$subtitleType, range=$range, type=$type, userAgent=$userAgent, provider=$provider, method=$method, requestBody=$requestBody, customHeaders=$customHeaders)"
    }
}
