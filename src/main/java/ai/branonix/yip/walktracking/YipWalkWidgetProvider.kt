/*
 * Renders the home-screen walk widget from two JSON strings kept by WalkSessionStore: a widget
 * snapshot holding a timeline of timed copy entries and an optional live walk session. Each redraw
 * runs readCard, which picks the current timeline entry and merges it with the session into one
 * Card. build turns that Card into a small or medium RemoteViews, with Painter choosing light or
 * dark colours. After a redraw, scheduleNextRedraw sets one alarm for the next future timeline
 * time. That alarm broadcasts ACTION_APPWIDGET_UPDATE back to this provider, so the widget redraws
 * when the next entry becomes current.
 */
package ai.branonix.yip.walktracking

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews

import java.time.Instant

import org.json.JSONObject

// The Yip walk widget. Reads the widget snapshot and the walk session from
// WalkSessionStore and renders them as up to three round pet portraits.

class YipWalkWidgetProvider : AppWidgetProvider() {
  /**
   * Redraws each requested widget, then re-arms the alarm, because the alarm's own broadcast lands
   * here.
   */
  override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
    for (id in ids) update(context, manager, id)
    scheduleNextRedraw(context)
  }

  /**
   * Fires after a resize; only the affected widget is redrawn and the alarm is left as it is.
   */
  override fun onAppWidgetOptionsChanged(
    context: Context, manager: AppWidgetManager, widgetId: Int, options: Bundle,
  ) {
    update(context, manager, widgetId)
  }

  /**
   * One pet line taken from the current entry's copy.rows; tone is a key into TONE_TEXT and
   * TONE_RING, and unknown keys fall back at lookup time.
   */
  private data class Row(
    val petId: String,
    val name: String,
    val task: String,
    val whenText: String?,
    val whenShort: String?,
    val tone: String,
  )

  /**
   * Everything a redraw needs, already resolved by readCard so that build reads no JSON; portraits
   * maps pet ids to bitmaps that are already circular.
   */
  private data class Card(
    val kind: String,
    val title: String,
    val task: String,
    val whenText: String?,
    val tone: String,
    val actionLabel: String,
    val rows: List<Row>,
    val walkStartedAtMs: Long?,
    val offline: Boolean,
    val appearance: String,
    val portraits: Map<String, Bitmap>,
  )

  /**
   * One colour for each theme, as parsed ARGB ints.
   */
  private class Shade(val light: Int, val dark: Int)

  // Applies the app's appearance setting (light, dark or system). A System selection on API 31+
  // lets the host pick the light or dark shade; older APIs resolve it here.
  private class Painter(
    private val views: RemoteViews,
    private val appearance: String,
    private val systemDark: Boolean,
  ) {
    /**
     * Explicit "light" or "dark" always wins; any other appearance value counts as system, which
     * the host resolves per night mode on API 31+ and systemDark resolves here on older versions.
     */
    fun paint(viewId: Int, method: String, shade: Shade) {
      when {
        appearance == "light" -> views.setInt(viewId, method, shade.light)
        appearance == "dark" -> views.setInt(viewId, method, shade.dark)
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
          views.setColorInt(viewId, method, shade.light, shade.dark)
        else -> views.setInt(viewId, method, if (systemDark) shade.dark else shade.light)
      }
    }
  }

  companion object {
    // Minimum host width (dp) at which the medium layout is used before API 31.
    private const val MEDIUM_MIN_WIDTH_DP = 220
    /**
     * Number of portrait slots the layouts hold; rows beyond this count are not drawn.
     */
    private const val PORTRAIT_SLOTS = 3

    private fun shade(light: String, dark: String) =
      Shade(Color.parseColor(light), Color.parseColor(dark))

    // Light/dark ARGB pairs.
    private val BACKGROUND = shade("#FFFFFF", "#102438")
    private val TEXT = shade("#102A43", "#F5F9FF")
    private val SECONDARY = shade("#52677A", "#B7C7D9")
    private val ACTION = shade("#155EEF", "#6EA0FF")
    private val ON_ACTION = shade("#FFFFFF", "#07182E")
    private val SOFT = shade("#EEF4FB", "#173A5B")

    private val TONE_TEXT = mapOf(
      "urgent" to shade("#B4232D", "#FF8585"),
      "soon" to shade("#875600", "#FFD766"),
      "good" to shade("#08776D", "#48D8C4"),
      "walk" to shade("#155EEF", "#8CB2FF"),
      "neutral" to shade("#52677A", "#B7C7D9")
    )
    private val TONE_RING = mapOf(
      "urgent" to shade("#FF6B6B", "#FF8585"),
      "soon" to shade("#FFC83D", "#FFD766"),
      "good" to shade("#12B8A6", "#48D8C4"),
      "walk" to shade("#155EEF", "#6EA0FF"),
      "neutral" to shade("#D8E2EC", "#29445F")
    )

    /**
     * Entry point for callers outside the widget framework, such as after the store changes; it
     * redraws every placed instance and re-arms the alarm.
     */
    fun updateAll(context: Context) {
      val manager = AppWidgetManager.getInstance(context)
      val ids = manager.getAppWidgetIds(ComponentName(context, YipWalkWidgetProvider::class.java))
      for (id in ids) {
        update(context, manager, id)
      }
      scheduleNextRedraw(context)
    }

    /**
     * Both layouts are built every time; on API 31+ the host switches between them by size, so a
     * 150dp-wide widget gets small and a 250dp one gets medium, while older versions pick once
     * from the reported minimum width.
     */
    private fun update(context: Context, manager: AppWidgetManager, widgetId: Int) {
      val card = readCard(context)
      val small = build(context, widgetId, "yip_walk_widget_small", card, false)
      val medium = build(context, widgetId, "yip_walk_widget", card, true)
      val views = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> RemoteViews(
          mapOf(SizeF(110f, 110f) to small, SizeF(220f, 110f) to medium)
        )
        manager.getAppWidgetOptions(widgetId).getInt(
          AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0
        ) >= MEDIUM_MIN_WIDTH_DP -> medium
        else -> small
      }
      manager.updateAppWidget(widgetId, views)
    }

    // Sets an alarm for the next moment in the timeline, so the widget redraws then.
    private fun scheduleNextRedraw(context: Context) {
      // With no AlarmManager there is nothing to schedule, so no redraw is queued.
      val alarms = context.getSystemService(AlarmManager::class.java) ?: return
      val ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
        ComponentName(context, YipWalkWidgetProvider::class.java)
      )
      // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so
      // setting or cancelling it replaces any earlier alarm.
      val pending = PendingIntent.getBroadcast(
        context,
        0,
        Intent(context, YipWalkWidgetProvider::class.java)
          .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
          .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
      // Takes the first entry, in list order, whose atMs is later than now; entries without atMs
      // read as 0 and never qualify.
      val next = timeline(context).map { it.optLong("atMs") }
        .firstOrNull { it > System.currentTimeMillis() }
      // The alarm is cancelled when no future entry exists or no widget is placed.
      if (next == null || ids.isEmpty()) alarms.cancel(pending) else {
        // RTC does not wake the device, and the 60-second window lets the system batch the
        // delivery.
        alarms.setWindow(AlarmManager.RTC, next, 60_000L, pending)
      }
    }

    /**
     * A snapshot without a "timeline" array acts as a single entry; a missing or unparsable
     * snapshot gives an empty list.
     */
    private fun timeline(context: Context): List<JSONObject> {
      val snapshot = WalkSessionStore.getWidgetSnapshot(context)
        ?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return emptyList()
      val array = snapshot.optJSONArray("timeline") ?: return listOf(snapshot)
      return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    /**
     * The top-level snapshot provides only appearance, while all display copy comes from the
     * chosen timeline entry.
     */
    private fun readCard(context: Context): Card {
      val snapshot = WalkSessionStore.getWidgetSnapshot(context)
        ?.let { runCatching { JSONObject(it) }.getOrNull() }
      val entries = timeline(context)
      // Picks the latest entry that has already started. With atMs values 100, 200 and 300 and a
      // current time of 250, the entry at 200 is chosen; at time 50 nothing has started, so the
      // first entry is used.
      val live = entries.lastOrNull { it.optLong("atMs") <= System.currentTimeMillis() }
        ?: entries.firstOrNull()
      val copy = live?.optJSONObject("copy")
      val session = WalkSessionStore.getSession(context)
        ?.let { runCatching { JSONObject(it) }.getOrNull() }
      val rowArray = copy?.optJSONArray("rows")
      val rows = rowArray?.let { array ->
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map {
          Row(
            it.optString("petId"),
            it.optString("name"),
            it.optString("task"),
            it.optNullable("when"),
            it.optNullable("whenShort"),
            it.optString("tone", "neutral")
          )
        }
      }.orEmpty()
      // A stored session alone puts the card in walk mode, even when the current copy describes
      // something else.
      val walking = session != null || copy?.optString("kind") == "walk"
      return Card(
        kind = when {
          walking -> "walk"
          copy != null -> copy.optString("kind", "empty")
          else -> "empty"
        },
        title = when {
          walking -> "Walking"
          else -> copy?.optString("title", "Yip") ?: "Yip"
        },
        task = copy?.optString("task")?.takeIf { it.isNotEmpty() } ?: when {
          walking -> "Your pets"
          else -> "Add your first pet"
        },
        whenText = session?.optInt("stepCount", 0)?.takeIf { it > 0 }
          ?.let { "%,d steps".format(it) } ?: copy?.optNullable("when"),
        tone = when {
          walking -> "walk"
          else -> copy?.optString("tone", "neutral") ?: "neutral"
        },
        actionLabel = when {
          walking -> "Open"
          else -> copy?.optString("actionLabel", "Walk") ?: "Walk"
        },
        rows = if (walking) rows.map { it.copy(tone = "walk") } else rows,
        walkStartedAtMs = (copy?.optJSONObject("walk")?.optNullable("startedAtIso")
          ?: session?.optNullable("startedAt"))
          ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() },
        offline = copy?.optBoolean("offline", false) ?: false,
        appearance = snapshot?.optString("appearance", "system") ?: "system",
        portraits = readPortraits(live?.optJSONObject("portraits")),
      )
    }

    /**
     * JSONObject.isNull is also true for a missing key, so missing, JSON null and empty string all
     * map to null.
     */
    private fun JSONObject.optNullable(key: String): String? =
      if (isNull(key)) null else optString(key).takeIf { it.isNotEmpty() }

    // Missing or unreadable art is skipped, so the widget falls back to its
    // paw mark for that pet.
    private fun readPortraits(portraits: JSONObject?): Map<String, Bitmap> {
      if (portraits == null) return emptyMap()
      return portraits.keys().asSequence().mapNotNull { id ->
        val path = Uri.parse(portraits.optString(id)).path ?: return@mapNotNull null
        BitmapFactory.decodeFile(path)?.circular()?.let { id to it }
      }.toMap()
    }

    /**
     * Output is a square whose side is the shorter edge, so 300x200 becomes 200x200. The shader is
     * anchored at the origin, so the circle shows the top-left square of the source.
     */
    private fun Bitmap.circular(): Bitmap {
      val size = minOf(width, height)
      val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
      val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        .apply { shader = BitmapShader(this@circular, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) }
      Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint)
      return output
    }

    /**
     * layout is a resource name resolved at runtime; medium turns on the hero/rows switch and the
     * action button, which the small layout does not set.
     */
    private fun build(
      context: Context, widgetId: Int, layout: String, card: Card, medium: Boolean,
    ): RemoteViews {
      val views = RemoteViews(context.packageName, context.resources.getIdentifier(layout, "layout", context.packageName))
      val systemDark = (context.resources.configuration.uiMode and
        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
      // The app's explicit Light/Dark selection binds every layer to one shade;
      // System follows the device's night mode.
      val painter = Painter(views, card.appearance, systemDark)
      fun id(name: String) = context.resources.getIdentifier(name, "id", context.packageName)
      fun show(name: String, visible: Boolean) {
        views.setViewVisibility(id(name), if (visible) View.VISIBLE else View.GONE)
      }
      // A null value hides the view, so an absent line takes no space.
      fun text(name: String, value: String?, shade: Shade) {
        show(name, value != null)
        if (value != null) {
          views.setTextViewText(id(name), value)
          painter.paint(id(name), "setTextColor", shade)
        }
      }

      painter.paint(id("yip_widget_bg"), "setColorFilter", BACKGROUND)

      show("yip_offline", card.offline)
      if (card.offline) {
        painter.paint(id("yip_offline"), "setColorFilter", SECONDARY)
      }

      val homeIntent = pendingIntent(context, widgetId, "petcoinai://today?source=widget")
      val walkIntent = pendingIntent(context, widgetId, "petcoinai://start-walk?source=widget")

      // The small widget opens the walk screen while a walk is active; the medium one opens home
      // because its button covers walks.
      views.setOnClickPendingIntent(
        id("yip_widget_root"),
        if (card.kind == "walk" && !medium) walkIntent else homeIntent
      )

      // The row list replaces the hero only on medium cards of kind "pets".
      val pets = medium && card.kind == "pets"
      if (medium) {
        show("yip_hero", !pets)
        show("yip_rows", pets)
      }
      if (pets) {
        // Slots past the row count are hidden, so two pets show two rows.
        for (index in 0 until PORTRAIT_SLOTS) {
          val row = card.rows.getOrNull(index)
          show("yip_row_$index", row != null)
          if (row != null) {
            buildPortrait(
              painter = painter,
              views = views,
              resources = context.resources,
              packageName = context.packageName,
              card = card,
              prefix = "yip_row_",
              index = index,
              petId = row.petId,
              tone = row.tone,
            )
            text("yip_row_name_$index", row.name, TEXT)
            text("yip_row_time_$index", row.whenShort, SECONDARY)
            text("yip_row_task_$index", row.task, TONE_TEXT[row.tone] ?: TEXT)
          }
        }
      } else {
        // Walk mode shows every walking pet (up to three), other modes only the first. Slot 0
        // stays visible even with no rows and then shows a paw in the card's tone.
        val slots = if (card.kind == "walk") card.rows else card.rows.take(1)
        for (index in 0 until PORTRAIT_SLOTS) {
          val row = slots.getOrNull(index)
          show("yip_slot_$index", row != null || index == 0)
          if (row != null || index == 0) {
            buildPortrait(
              painter = painter,
              views = views,
              resources = context.resources,
              packageName = context.packageName,
              card = card,
              prefix = "yip_",
              index = index,
              petId = row?.petId,
              tone = row?.tone ?: card.tone,
            )
          }
        }
        val walking = card.kind == "walk"
        show("yip_pet_text", !walking)
        show("yip_walk_text", walking)
        if (walking) {
          painter.paint(id("yip_walk_icon"), "setColorFilter", TONE_TEXT.getValue("walk"))
          text("yip_walk_label", card.title, TONE_TEXT.getValue("walk"))
          text(
            "yip_walk_names",
            listOfNotNull(card.task, card.whenText).joinToString(" · "),
            SECONDARY
          )
          // Converts the wall-clock start into the elapsedRealtime base the chronometer needs: for
          // a walk started 90 seconds ago the base is 90000 ms before now, so it shows 1:30 and
          // keeps counting.
          val started = card.walkStartedAtMs ?: System.currentTimeMillis()
          views.setChronometer(
            id("yip_timer"),
            SystemClock.elapsedRealtime() - (System.currentTimeMillis() - started),
            null,
            true
          )
          painter.paint(id("yip_timer"), "setTextColor", TEXT)
        } else {
          text("yip_title", card.title, TEXT)
          text("yip_task", card.task, TEXT)
          text("yip_when", card.whenText, TONE_TEXT[card.tone] ?: SECONDARY)
        }
      }
      // The action button exists only in the medium layout.
      if (medium) {
        painter.paint(id("yip_button_bg"), "setColorFilter", ACTION)
        painter.paint(id("yip_button_icon"), "setColorFilter", ON_ACTION)
        views.setImageViewResource(
          id("yip_button_icon"),
          context.resources.getIdentifier(
            if (card.kind == "empty") "yip_widget_icon_add" else "yip_widget_icon_walk",
            "drawable",
            context.packageName
          ),
        )
        text("yip_button_label", card.actionLabel, ON_ACTION)
        // An empty card opens home, where pets are added; any other kind opens the walk screen.
        views.setOnClickPendingIntent(
          id("yip_button"),
          if (card.kind != "empty") walkIntent else homeIntent,
        )
        views.setContentDescription(
          id("yip_button"),
          when (card.kind) {
            "walk" -> "Open the walk"
            "empty" -> "Add a pet"
            else -> "Start a walk"
          },
        )
      }
      return views
    }

    /**
     * Draws one ring/gap/photo/paw stack. Ids are built as prefix + part + index, so the row and
     * hero layouts share this code.
     */
    private fun buildPortrait(
      painter: Painter,
      views: RemoteViews,
      resources: android.content.res.Resources,
      packageName: String,
      card: Card,
      prefix: String,
      index: Int,
      petId: String?,
      tone: String,
    ) {
      fun id(name: String) = resources.getIdentifier(name, "id", packageName)
      // Unknown tones draw the neutral ring.
      painter.paint(id("${prefix}ring_$index"), "setColorFilter", TONE_RING[tone] ?: TONE_RING.getValue("neutral"))
      painter.paint(id("${prefix}gap_$index"), "setColorFilter", BACKGROUND)
      val photo = petId?.let { card.portraits[it] }
      // The paw shows only when no decoded portrait exists for this pet, including a null petId.
      views.setViewVisibility(id("${prefix}paw_$index"), if (photo == null) View.VISIBLE else View.GONE)
      if (photo != null) views.setImageViewBitmap(id("${prefix}photo_$index"), photo)
      else {
        painter.paint(id("${prefix}photo_$index"), "setColorFilter", SOFT)
        painter.paint(id("${prefix}paw_$index"), "setColorFilter", TONE_TEXT[tone] ?: SECONDARY)
      }
    }

    /**
     * Both widget links use widgetId as the request code, but their URIs differ, so the two
     * PendingIntents stay separate while each widget keeps its own pair.
     */
    private fun pendingIntent(context: Context, widgetId: Int, value: String): PendingIntent {
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(value))
      return PendingIntent.getActivity(
        context, widgetId, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
    }
  }
}
