package com.brinoren

/**
 * Besides the logging result, carries a replacement widgetToken and its expiresAt.
 */
private data class WidgetLogMedicineResponse(
  val alreadyRecorded: Boolean,
  val notifiedFamily: Boolean,
  val widgetToken: String,
  val expiresAt: String,
)
