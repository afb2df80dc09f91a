/*
 * Shared pieces for the game screens. freshViewModel holds a view model tied to a composable and a
 * key. Board draws a square grid on a canvas and overlays text labels. Arrows is a pad of four
 * buttons that reports directions as indexes. Both game screens use Board and Arrows, and they
 * turn the indexes back into their own Direction entries.
 */
package com.renvomex.snake2thesequel.ui.screens

import android.app.Application
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * A view model that lives while this composable stays with the same key: a new key gives a new
 * one, and the old one is cleared.
 */
@Composable
inline fun <reified VM : ViewModel> freshViewModel(key: Any = Unit): VM {
    // A private store for each key, so the view model is never shared with the activity's own
    // store. remember drops the store when the key changes or the composable leaves.
    val owner = remember(key) { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
    // Clearing the store on dispose is what makes each stored view model run onCleared.
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    val application = LocalContext.current.applicationContext as Application
    // AndroidViewModelFactory can build view models whose constructor takes the Application.
    return viewModel(owner, factory = ViewModelProvider.AndroidViewModelFactory.getInstance(application))
}

/** A square board of size x size cells: each cell of [cells] filled in its colour, [labels] written on top. */
@Composable
fun Board(size: Int, cells: Map<Pair<Int, Int>, Color>, labels: Map<Pair<Int, Int>, String> = emptyMap()) {
    BoxWithConstraints(Modifier.fillMaxWidth().aspectRatio(1f).background(Color(0xFFE8F5E9))) {
        // The cell width in dp, used to place labels. The canvas below works in pixels, so it
        // computes its own cell size.
        val cell = maxWidth / size
        Canvas(Modifier.fillMaxSize()) {
            // Inside the canvas, this.size is the canvas size in pixels, while the bare size is
            // still the cell count. For example, a 600 px board of 30 cells gives 20 px cells, and
            // cell (3, 5) starts at (60, 100).
            val side = this.size.width / size
            cells.forEach { (at, color) ->
                drawRect(color, Offset(at.first * side, at.second * side), Size(side, side))
            }
        }
        // The font size is 80% of the cell's dp width, read as sp, so each label stays about one
        // cell high.
        labels.forEach { (at, label) ->
            Text(label, Modifier.offset(cell * at.first, cell * at.second), fontSize = (cell.value * 0.8f).sp)
        }
    }
}

/** Four arrow buttons; [onPress] gets 0 to 3 for up, down, left and right, the order of both games' Direction. */
@Composable
fun Arrows(onPress: (Int) -> Unit) {
    // The buttons are laid out as a cross on screen, but the numbers they send follow the enum
    // order, not the screen position.
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
        Button(onClick = { onPress(0) }) { Text("Up") }
        Row {
            Button(onClick = { onPress(2) }) { Text("Left") }
            Button(onClick = { onPress(3) }) { Text("Right") }
        }
        Button(onClick = { onPress(1) }) { Text("Down") }
    }
}
