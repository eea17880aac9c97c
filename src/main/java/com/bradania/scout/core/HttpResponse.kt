package com.bradania.scout.core

/** One HTTP response: the [status] code and the raw [body]. */
class HttpResponse(val status: Int, val body: ByteArray)
