// Stand-in of the analytics service's client (com.dexati.analytics), which is not served: it sends
// nothing and only logs what it is given.
package com.dexati.analytics

import android.content.Context
import android.util.Log

object UserApi {
    fun logUserAnalytics(appId: String, userId: String, context: Context, url: String) {
        Log.d("UserApi", "analytics: app=$appId user=$userId package=${context.packageName} url=$url")
    }
}
