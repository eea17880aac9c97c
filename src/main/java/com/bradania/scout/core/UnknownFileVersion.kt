/*
 * Reports an unknown, possibly null, family file version as a SerializationException.
 */
package com.bradania.scout.core

import kotlinx.serialization.SerializationException

class UnknownFileVersion(val version: Int?) :
    SerializationException("Unknown family file version: $version")
