/*
 * Carries a title, message and optional image for a dropdown hint.
 */
package com.tallevex.carmen.data

import android.graphics.drawable.Drawable

class DropdownData(val title: String, val message: String, val image: Drawable?)
