package com.cybeto.caihonglvxing

import org.robolectric.shadows.ShadowLooper
import server.BackendServer
import java.util.concurrent.TimeUnit

/** Starts the backend stand-in and points the app's settings at it. */
object StandIn {

    fun start(seed: String? = java.io.File("stubs/server/seed.json").readText()): BackendServer {
        val server = BackendServer(seed).start()
        System.setProperty("app.host.url", server.url)
        System.setProperty("qiniu.upload.host", server.url)
        System.setProperty("qiniu.domain", server.filesUrl)
        return server
    }

    /** Lets replies from the stand-in (OkHttp threads) reach the main looper. */
    fun settle(rounds: Int = 20) {
        repeat(rounds) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
        }
    }
}
