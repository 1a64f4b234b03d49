package com.sdk.getidlib.model.app.liveness

/**
 * Liveness settings held by the liveness repository; the session itself is set up by the server.
 */
class LivenessConfig
