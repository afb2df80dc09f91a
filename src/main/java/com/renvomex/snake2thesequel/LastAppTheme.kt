/*
 * Wraps the given composable content in a Material 3 light colour scheme with fixed primary and
 * secondary colours.
 */
package com.renvomex.snake2thesequel

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun LastAppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Color(0xFF2E7D32), secondary = Color(0xFF8BC34A)),
        content = content
    )
}
