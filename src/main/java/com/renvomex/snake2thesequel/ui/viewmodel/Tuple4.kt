/*
 * A data class that bundles four values, in the manner of Pair and Triple.
 */
package com.renvomex.snake2thesequel.ui.viewmodel

data class Tuple4<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
