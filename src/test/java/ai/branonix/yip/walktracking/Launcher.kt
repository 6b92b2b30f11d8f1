package ai.branonix.yip.walktracking

import android.appwidget.AppWidgetManager
import android.content.Context
import android.net.Uri
import android.util.SizeF
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.TextView

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

// Test helper that plays the launcher: places widgets of YipWalkWidgetProvider and lays out what
// each was last sent at a width, 110 dp (small) or 220 dp (medium), 110 dp high.
object Launcher {
  fun place(context: Context): Int = shadowOf(AppWidgetManager.getInstance(context)).createWidget(
    YipWalkWidgetProvider::class.java,
    context.resources.getIdentifier("yip_walk_widget_small", "layout", context.packageName),
  )

  fun show(context: Context, widgetId: Int, widthDp: Float): View {
    val infos = ReflectionHelpers.getField<Map<Int, Any>>(shadowOf(AppWidgetManager.getInstance(context)), "widgetInfos")
    val sent = ReflectionHelpers.getField<RemoteViews>(infos.getValue(widgetId), "lastRemoteViews")
    return sent.getRemoteViewsToApply(context, SizeF(widthDp, 110f)).apply(context, FrameLayout(context))
  }
}

fun View.find(name: String): View = findViewById<View>(resources.getIdentifier(name, "id", context.packageName))!!

fun View.shown(): Boolean = visibility == View.VISIBLE && (parent as? View)?.shown() != false

// The text of a text view that shows, else null.
fun View.text(name: String): String? = (find(name) as TextView).takeIf { it.shown() }?.text?.toString()

// Where a tap on the view leads: the deep link of the activity that it starts.
fun View.tap(name: String): Uri? {
  find(name).performClick()
  return shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.data
}
