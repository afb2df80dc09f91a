/*
 * Starts the app by showing the splash screen and reporting the stored user id to the analytics
 * library. It then draws the Compose UI edge to edge inside LastAppTheme.
 */
package com.renvomex.snake2thesequel

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.dexati.analytics.UserApi

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, which is the order the splash
        // screen library expects.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Retrieve the user_id from SharedPreferences for analytics
        val sharedPref = getSharedPreferences("snake2_prefs", Context.MODE_PRIVATE)
        // This reads the same preferences file and key that PreferencesManager.saveUserId writes,
        // so when no id was ever saved the default passes through instead.
        val userId = sharedPref.getString("user_id", "")!!
        UserApi.logUserAnalytics(
            "YOUR_APP_ID",
            userId,
            applicationContext,
            "https://api.analytics.example/"
        )

        enableEdgeToEdge()
        setContent {
            LastAppTheme {
                Snake2TheSequelApp()
            }
        }
    }
}
