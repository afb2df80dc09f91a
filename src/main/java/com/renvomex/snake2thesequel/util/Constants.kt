/*
 * Holds compile-time constants: the API base address, the users table name, per-app page addresses
 * keyed by APP_ID, and the preferences file name with its keys.
 */
package com.renvomex.snake2thesequel.util

object Constants {
    const val BASE_URL = "https://api.lastapp.ai/"
    const val APP_ID = "YOUR_APP_ID"
    const val TABLE_USERS = "users"
    
    // Last App URLs
    const val PRIVACY_URL = "https://app.lastapp.ai/appurls/privacy?app_id=$APP_ID"
    /**
     * Like the privacy address, this one builds APP_ID into the query string at compile time.
     */
    const val SUPPORT_URL = "https://app.lastapp.ai/appurls/support?app_id=$APP_ID"
    const val MARKETING_URL = "https://app.lastapp.ai/appurls/marketing?app_id=$APP_ID"
    
    // Preference keys
    const val PREFS_NAME = "snake2_prefs"
    /**
     * Keys name entries inside the PREFS_NAME file, so each must stay distinct.
     */
    const val KEY_HIGH_SCORE = "high_score"
    const val KEY_IS_LOGGED_IN = "is_logged_in"
    const val KEY_IS_SIGNED_IN = "is_signed_in"
    const val KEY_SIGNED_IN_USERNAME = "signed_in_username"
    const val KEY_SIGNED_IN_PASSWORD = "signed_in_password"
    const val KEY_USER_ID = "user_id"
    const val KEY_PLAYER_MONEY = "player_money"
    const val KEY_PLAYER_EXPERIENCE = "player_experience"
    const val KEY_PLAYER_LEVEL = "player_level"
    const val KEY_GAMES_PLAYED = "games_played"
    const val KEY_TOTAL_SCORE = "total_score"
}
