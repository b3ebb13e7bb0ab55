/*
 * Captures the Application when this read-only provider is created and exposes it through a static
 * accessor for code without a Context.
 */
package com.galdafen.droid.common.startup

import android.app.Application
import app.androidext.application
import store.provider.ReadOnlyContentProvider

class StartupInitializationProvider : ReadOnlyContentProvider() {

    companion object {

        /**
         * Volatile so that the instance written in onCreate is visible to other threads.
         */
        @Volatile
        private var application: Application? = null

        /**
         * Throws IllegalStateException if called before onCreate has stored the instance.
         */
        fun requireApplication(): Application {
            return application ?: error("Something went wrong. No application instance found.")
        }
    }

    override fun onCreate(): Boolean {
        application = context?.application ?: error("Something went wrong. No context found.")
        return true
    }
}
