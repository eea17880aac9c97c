package com.bradania.discovery

import java.io.IOException

/**
 * A connection that was lost while an answer was being read.
 */
internal class OpenAlexConnectionLostException(cause: Throwable? = null) : IOException("connection lost", cause)
