/*
 * Screen for a one-time lifetime upgrade offer that shows the offer layout. The discount pack is
 * parsed lazily from the JSON string in AppConfig.packDiscount on first access, reading the id,
 * discount, price and price_discount keys; getString throws if any of them is missing.
 */
package xyz.dalmeno.gomovies.view

import android.os.Bundle
import org.json.JSONObject
import unnamed.PackDiscount
import xyz.gl.topflix.R
import xyz.dalmeno.gomovies.utils.AppConfig

class OneTimeUpgradeLifetimeActivity : BaseActivity() {
    private var countdownMillis: Long = 120000L
    private val packDiscount: PackDiscount by lazy {
        val packDiscountJson = AppConfig.packDiscount
        val jsonObject = JSONObject(packDiscountJson)
        val id = jsonObject.getString("id")
        val discount = jsonObject.getString("discount")
        val price = jsonObject.getString("price")
        val priceDiscount = jsonObject.getString("price_discount")
        PackDiscount(id, discount, price, priceDiscount)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_time_offer)
    }
}
