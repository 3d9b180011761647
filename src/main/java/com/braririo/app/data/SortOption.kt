/*
 * Immutable value pairing a sort type with its name; equality compares both strings.
 */
package com.braririo.app.data

data class SortOption(val sortType: String, val sortName: String)
