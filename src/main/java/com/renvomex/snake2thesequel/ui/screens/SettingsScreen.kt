/*
 * Shows static about and controls text. It opens the privacy, support and marketing links through
 * a view intent and offers a button that clears all saved preferences. It keeps no state and
 * returns to the menu through onBack.
 */
package com.renvomex.snake2thesequel.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvomex.snake2thesequel.R
import com.renvomex.snake2thesequel.data.local.PreferencesManager
import com.renvomex.snake2thesequel.util.Constants

@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Each link becomes an ACTION_VIEW intent for the parsed URI and is started from the
    // composable's context.
    val open = { url: String -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(stringResource(R.string.settings), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.about))
        Text(stringResource(R.string.game_controls))
        Button(onClick = { open(Constants.PRIVACY_URL) }) { Text(stringResource(R.string.privacy_policy)) }
        Button(onClick = { open(Constants.SUPPORT_URL) }) { Text(stringResource(R.string.support)) }
        Button(onClick = { open(Constants.MARKETING_URL) }) { Text(stringResource(R.string.visit_website)) }
        // Clears at once, with no confirmation. The menu shows the cleared figures because its
        // splash flow runs again on return.
        Button(onClick = { PreferencesManager(context).clearAll() }) { Text("Clear all data") }
        Button(onClick = onBack) { Text("Menu") }
    }
}
