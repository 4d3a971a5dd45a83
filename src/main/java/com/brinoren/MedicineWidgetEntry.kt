/*
 * Immutable widget display state: last medicine time plus flags for today's record, submission,
 * duplicates and login.
 */
package com.brinoren

internal data class MedicineWidgetEntry(
    val lastMedicineTime: String,
    val hasRecordedToday: Boolean,
    val showTimeState: Boolean,
    val isSubmitting: Boolean,
    val isDuplicate: Boolean,
    val requiresLogin: Boolean,
    val requiresSessionRefresh: Boolean
)
