/*
 * Result of logging a medicine from the widget, with a widget token and its expiry.
 */
package com.brinoren

internal data class WidgetLogMedicineResponse(
  val alreadyRecorded: Boolean,
  val notifiedFamily: Boolean,
  val widgetToken: String,
  val expiresAt: String,
)
