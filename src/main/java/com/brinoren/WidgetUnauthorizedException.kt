/*
 * Subclasses IOException, so any handler that catches IOException also catches this unauthorized
 * case.
 */
package com.brinoren

import java.io.IOException

internal class WidgetUnauthorizedException : IOException()
