/*
 * Display text, colors and a tap action for one widget state. The action builder may return null.
 */
package com.brinoren

import android.app.PendingIntent
import android.content.Context

internal data class WidgetContent(
  val title: String,
  val value: String,
  val subtitle: String,
  val actionLabel: String,
  val actionBackground: Int,
  val actionTextColor: Int,
  val actionIntentBuilder: (Context) -> PendingIntent?,
)
