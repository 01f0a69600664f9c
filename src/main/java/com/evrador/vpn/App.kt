package com.evrador.vpn

import android.app.Application

/** The application; Session reads its instance for the credential store. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: App
            private set
    }
}
