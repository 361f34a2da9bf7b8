package unnamed

/** The one-time lifetime offer of the remote config (pack_discount): product id, discount and prices. */
data class PackDiscount(
    val id: String,
    val discount: String,
    val price: String,
    val priceDiscount: String
)
