package com.brinoren

import java.io.IOException

/**
 * Subclasses IOException so it can be caught with other I/O failures.
 */
private class WidgetUnauthorizedException : IOException()
