package com.norsatix.tv

import backend.BackendServer

/**
 * The backend stand-in (stubs/backend), started in-process once per test class loader on a free port, with
 * BackendBridge pointed at it through the norsatix.backend property. BackendBridge reads BASE once, so every test
 * that reaches BackendBridge reads TestBackend.base first.
 */
object TestBackend {
    val server: BackendServer by lazy {
        BackendServer.start(0).also {
            System.setProperty("norsatix.backend", it.url)
            check(BackendBridge.BASE == it.url) { "BackendBridge was loaded before TestBackend started" }
        }
    }
    val base: String get() = server.url
}
