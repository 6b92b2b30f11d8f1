/*
 * Exposes a native module that lets JavaScript start, query, stop and discard a walk session and
 * push widget data. Calls read or write the session through WalkSessionStore, start or stop
 * WalkTrackingService, and most then ask YipWalkWidgetProvider to refresh widgets.
 */
package ai.branonix.yip.walktracking

import android.content.Intent
import androidx.core.content.ContextCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class YipWalkTrackingModule : Module() {
  override fun definition() =
      ModuleDefinition {
        Name("YipWalkTracking")

        AsyncFunction("start") { sessionId: String ->
          val context = appContext.reactContext ?: throw IllegalStateException("React context is unavailable")

          WalkSessionStore.saveSession(context, sessionId)
          ContextCompat.startForegroundService(context, Intent(context, WalkTrackingService::class.java))
          YipWalkWidgetProvider.updateAll(context)

          // Resolves with the stored session if one can be read back, otherwise with the sessionId
          // that was passed in.
          WalkSessionStore.getSession(context) ?: sessionId
        }

        AsyncFunction("getActive") {
          val context = appContext.reactContext ?: throw IllegalStateException("React context is unavailable")
          WalkSessionStore.getSession(context)
        }

        AsyncFunction("stop") { sessionId: String ->
          val context = appContext.reactContext ?: throw IllegalStateException("React context is unavailable")
          val current = WalkSessionStore.getSession(context)

          // Stops only when the stored session's id matches the caller's. On a mismatch or with no
          // session, nothing stops, but widgets still refresh and the stored session, possibly
          // null, is returned.
          if (current != null && WalkSessionStore.sessionId(current) == sessionId) {
            context.stopService(Intent(context, WalkTrackingService::class.java))
            WalkSessionStore.clearSession(context)
          }

          YipWalkWidgetProvider.updateAll(context)
          current
        }

        AsyncFunction("discard") { sessionId: String ->
          val context = appContext.reactContext ?: throw IllegalStateException("React context is unavailable")
          val current = WalkSessionStore.getSession(context)
          // Uses the same id check as stop, but resolves without returning the stored session.
          if (current != null && WalkSessionStore.sessionId(current) == sessionId) {
            context.stopService(Intent(context, WalkTrackingService::class.java))
            WalkSessionStore.clearSession(context)
          }

          YipWalkWidgetProvider.updateAll(context)
        }

        // This function is synchronous. If the React context is missing, the snapshot is silently
        // dropped rather than throwing as the async functions do.
        Function("setWidgetSnapshot") { snapshotJson: String ->
          val context = appContext.reactContext
          if (context != null) {
            WalkSessionStore.saveWidgetSnapshot(context, snapshotJson)
            YipWalkWidgetProvider.updateAll(context)
          }
        }
      }
}
