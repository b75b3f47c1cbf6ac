package com.taltezo.msgcleanerlib

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import com.taltezo.msgcleanerlib.TestSupport.app
import com.taltezo.msgcleanerlib.TestSupport.waitFor
import com.taltezo.msgcleanerlib.gallery.GalleryActivity_
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PurchaseAndAdsTest {
    private val events = ArrayList<String>()
    private val listener = object : InAppPurchase.InAppPurchaseListener {
        override fun onError(message: String) { events += "error $message" }
        override fun onSkuDetailsReady() { events += "sku" }
        override fun onPurchasePending() { events += "pending" }
        override fun onFullVersionPurchased() { events += "full" }
        override fun onBillingUnavailable() { events += "unavailable" }
        override fun onFullVersionNotPurchased() { events += "not full" }
    }

    @Before
    fun setUp() {
        TestSupport.device()
        TestSupport.grantStorage()
    }

    /** What the store reports for a purchase; only tests make one. */
    private fun purchase(state: Int, time: Long = System.currentTimeMillis(), sku: String = "full_version") =
        Purchase("""{"productId":"$sku","purchaseState":$state,"purchaseTime":$time,"purchaseToken":"t"}""", "")

    private fun ok() = BillingResult(0, "")

    private fun buyVisible(activity: MainActivity): Boolean {
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        activity.onPrepareOptionsMenu(menu)
        return menu.findItem(R.id.menu_buy).isVisible
    }

    private fun banner(activity: android.app.Activity) = activity.findViewById<AdView>(R.id.adView)!!

    private fun gallery() = Robolectric.buildActivity(GalleryActivity_::class.java,
        GalleryActivity_.createIntentBuilder(app).get()).setup().get()

    @Test
    fun unpaidUsersSeeBuyAndRequestedAdsThatHideWhenNoneComesAndAPurchaseThatDoesNotComplete() {
        val activity = TestSupport.scanned(TestSupport.launch().get())
        waitFor { buyVisible(activity) && banner(activity).request != null && banner(activity).visibility == View.GONE }
        assertFalse(AppSettings(app).isFullVersion.get())
        assertNull(banner(activity).request.getNetworkExtrasBundle(AdMobAdapter::class.java))

        shadowOf(activity).clickMenuItem(R.id.menu_buy)
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertEquals("Error: 6", (ShadowDialog.getLatestDialog() as AlertDialog)
            .findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(AppSettings(app).isFullVersion.get())

        val gallery = gallery()
        waitFor { banner(gallery).request != null && banner(gallery).visibility == View.GONE }
        assertEquals(0, banner(gallery).minimumHeight)
    }

    @Test
    fun nonPersonalizedAdsCarryTheNpaExtra() {
        AppSettings(app).editor.showPersonalizedAdsKey().put(false).apply()
        val activity = TestSupport.scanned(TestSupport.launch().get())
        val gallery = gallery()
        waitFor { banner(activity).request != null && banner(gallery).request != null }

        for (view in listOf(banner(activity), banner(gallery))) {
            assertEquals("1", view.request.getNetworkExtrasBundle(AdMobAdapter::class.java).getString("npa"))
        }
    }

    @Test
    fun aPaidPurchaseTurnsOnTheFullVersionAndHidesBuyAndAds() {
        val activity = TestSupport.scanned(TestSupport.launch().get())
        waitFor { buyVisible(activity) }

        activity.inAppPurchase.onPurchasesUpdated(ok(), listOf(purchase(1)))
        waitFor { ShadowLog.getLogs().any { it.msg.contains("acknowledgePurchase with result: 0") } }

        assertTrue(AppSettings(app).isFullVersion.get())
        assertFalse(buyVisible(activity))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adsWrapper)!!.visibility)
        val gallery = gallery()
        waitFor { true }
        assertEquals(View.GONE, banner(gallery).visibility)
        assertEquals(View.GONE, gallery.findViewById<View>(R.id.adsWrapper)!!.visibility)
        assertNull(banner(gallery).request)
    }

    @Test
    fun failedConnectionsBackOffAndASuccessResetsTheDelay() {
        val purchase = InAppPurchase()
        purchase.init(app, listener)
        waitFor { "sku" in events }
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        events.clear()
        fun connections() = events.count { it == "sku" }

        // Two failures in a row: reconnects are due after 10 and 20 minutes.
        purchase.onBillingSetupFinished(BillingResult(3, "unavailable"))
        purchase.onBillingServiceDisconnected()
        assertEquals(listOf("unavailable", "unavailable"), events)
        looper.idleFor(Duration.ofMinutes(10).minusSeconds(1))
        assertEquals(0, connections())
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(1, connections())
        looper.idleFor(Duration.ofMinutes(10).minusSeconds(2))
        assertEquals(1, connections())
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals(2, connections())

        // The successful connection started the delay over.
        purchase.onBillingSetupFinished(BillingResult(3, "unavailable"))
        looper.idleFor(Duration.ofMinutes(10))
        assertEquals(3, connections())
    }

    @Test
    fun pendingPurchasesCountFor48HoursAndAnOwnedItemIsFull() {
        val purchase = InAppPurchase()
        purchase.init(app, listener)
        waitFor { "sku" in events }
        val hour = 3_600_000L

        purchase.onPurchasesUpdated(ok(), listOf(purchase(2, System.currentTimeMillis() - 47 * hour)))
        assertTrue(AppSettings(app).isFullVersion.get())
        purchase.onPurchasesUpdated(ok(), listOf(purchase(2, System.currentTimeMillis() - 49 * hour)))
        assertFalse(AppSettings(app).isFullVersion.get())
        assertEquals(listOf("pending", "full", "pending", "not full"), events.takeLast(4))

        purchase.onPurchasesUpdated(BillingResult(7, "owned"), null)
        assertTrue(AppSettings(app).isFullVersion.get())
        assertEquals("full", events.last())
    }
}
