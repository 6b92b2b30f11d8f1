package ai.branonix.yip.walktracking

import android.content.Context

import java.time.Instant

import org.json.JSONObject

// The walk session and the widget snapshot. Both live in the app's SharedPreferences, so the module,
// the service and the widget, which Android starts separately, read the same walk.
object WalkSessionStore {
  private const val PREFERENCES = "yip_walk_tracking"
  private const val SESSION = "session"
  private const val WIDGET_SNAPSHOT = "widget_snapshot"

  private fun preferences(context: Context) =
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

  // The session is JSON: its id, the moment it started (ISO-8601) and the steps counted so far.
  fun saveSession(context: Context, sessionId: String) {
    val session = JSONObject()
      .put("sessionId", sessionId)
      .put("startedAt", Instant.now().toString())
      .put("stepCount", 0)
    preferences(context).edit().putString(SESSION, session.toString()).apply()
  }

  fun getSession(context: Context): String? = preferences(context).getString(SESSION, null)

  fun sessionId(session: String): String = JSONObject(session).optString("sessionId")

  fun clearSession(context: Context) {
    preferences(context).edit().remove(SESSION).apply()
  }

  // A count that arrives after the walk was cleared is dropped.
  fun saveStepCount(context: Context, stepCount: Int) {
    val session = getSession(context) ?: return
    val updated = JSONObject(session).put("stepCount", stepCount)
    preferences(context).edit().putString(SESSION, updated.toString()).apply()
  }

  fun saveWidgetSnapshot(context: Context, json: String) {
    preferences(context).edit().putString(WIDGET_SNAPSHOT, json).apply()
  }

  fun getWidgetSnapshot(context: Context): String? = preferences(context).getString(WIDGET_SNAPSHOT, null)
}
