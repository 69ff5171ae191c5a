package io.norrafen.sms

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

fun text(activity: MainActivity): String =
    activity.window.decorView.let { root ->
        fun collect(view: android.view.View): List<String> = when {
            view.visibility != android.view.View.VISIBLE -> emptyList()
            view is TextView -> listOf(view.text.toString())
            view is android.view.ViewGroup -> (0 until view.childCount).flatMap { collect(view.getChildAt(it)) }
            else -> emptyList()
        }
        collect(root).joinToString("\n")
    }
