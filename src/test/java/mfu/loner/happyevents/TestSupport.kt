package mfu.loner.happyevents

import android.app.Application
import android.app.Dialog
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RemoteViews
import android.widget.TextView
import app.datepicker.db.CdDatabase
import mfu.loner.happyevents.db.beans.CdBean
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.ZoneOffset

const val DAY = 24L * 60 * 60 * 1000

val app: Application get() = RuntimeEnvironment.getApplication()

fun str(id: Int): String = app.getString(id)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun prefs() = app.getSharedPreferences("data", Context.MODE_PRIVATE)

/** The phone is offline: MainActivity then skips its version check. */
fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

/** The policy was agreed on an earlier start, so no dialog covers the screen. */
fun policyAgreed() = prefs().edit().putString("CD_EVENTS_POLICY", str(R.string.m_pp_version)).commit()

/** Today's midnight read at +08:00, as the app reads it. */
fun today(): Long = LocalDate.now().atStartOfDay().toInstant(ZoneOffset.ofHours(8)).toEpochMilli()

fun addEvent(title: String, days: Int, repeat: Int = 0, description: String = "", color: Int = 0): CdBean {
    val bean = CdBean()
    bean.cdTitle = title
    bean.cdDescription = description
    bean.cdTime = today() + days * DAY
    bean.cdRepeat = repeat
    bean.cdColor = color
    CdDatabase(app).insert(bean)
    return bean
}

/** The latest toast's text, from its own view where the app gave it one. */
fun toastText(): String? {
    val toast = ShadowToast.getLatestToast() ?: return null
    return (toast.view as? TextView)?.text?.toString() ?: ShadowToast.getTextOfLatestToast()
}

fun latestDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

fun View.withText(text: String): TextView? = when (this) {
    is TextView -> takeIf { it.text.toString() == text }
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
    else -> null
}

/**
 * The home screen's part: views a provider pushes for its ComponentName reach each of its widgets.
 */
@Implements(AppWidgetManager::class)
class HomeScreenWidgets : ShadowAppWidgetManager() {
    @Implementation
    protected fun updateAppWidget(provider: ComponentName, views: RemoteViews) = updateAppWidget(getAppWidgetIds(provider), views)
}
