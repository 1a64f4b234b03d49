/*
 * Looks up a local IPv4 address by scanning the addresses of every network interface in the order
 * the platform lists them.
 */
package com.sdk.getidlib.app.utils

import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException

/**
 * The device's first non-loopback IPv4 address, or null when it has none or the interfaces cannot
 * be read.
 */
fun getIPAddress(): String? = try {
    // getNetworkInterfaces may return null, which is read here as no interfaces.
    NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }
        ?.hostAddress
} catch (e: SocketException) {
    null
}
