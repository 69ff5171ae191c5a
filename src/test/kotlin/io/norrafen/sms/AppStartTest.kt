package io.norrafen.sms

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.norrafen.sms.core.Gateway
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AppStartTest : GatewayTest() {

    @Test
    fun appAndMainActivityStartFromTheManifest() {
        assertTrue(app is GatewayApp)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Norrafen SMS", activity.title)
        assertEquals(R.style.Theme_NorrafenSms, activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)
        assertEquals(R.drawable.ic_gateway, app.applicationInfo.icon)
        assertTrue(app.getDrawable(R.drawable.ic_gateway) != null)
        eventually { Gateway.store.session() == null && text(activity).contains("не привязан") }
    }
}

/** Every view under [view], itself first. */
fun views(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

/** The texts the screen shows. */
fun text(activity: MainActivity): String =
    views(activity.window.decorView).filter { it.isShown && it is TextView }.joinToString("\n") { (it as TextView).text }
