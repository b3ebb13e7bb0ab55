/*
 * Runtime exception for an API limit, with optional message and cause.
 */
package com.galdafen.droid.picker.provider.exception

class ApiLimitException(
    message: String? = null, cause: Throwable? = null
) : RuntimeException(message, cause)
