/*
 * Abstract base that keeps the given application Context in a private field.
 */
package app.base

import android.content.Context

abstract class AppContextHolder(applicationContext : Context) {
    private val appContext = applicationContext
}
