/*
 * Stands in for a travel document's chip held to the phone: a Robolectric shadow of IsoDep that
 * answers as a chip refusing access. It selects its applet and gives a challenge, but answers every
 * other command (reading a file, external authentication) with 6982 "security status not
 * satisfied", as a chip does when the access key from the MRZ's number and dates is not proven.
 * tag() makes the tag the phone discovers.
 */
package com.sdk.getidlib.stubs

import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(IsoDep::class)
class RefusingChip : ShadowIsoDep() {

    @Implementation
    override fun transceive(data: ByteArray): ByteArray {
        // Unlike IsoDep, which sends the bytes to the tag and returns its reply, this answers from
        // the instruction byte alone (and P1 for SELECT), ignoring class, parameters, data and Le,
        // so a challenge is always 8 bytes.
        val instruction = data[1]
        commands.add(instruction)
        return when {
            instruction == SELECT && data[2] == SELECT_BY_NAME -> OK
            instruction == GET_CHALLENGE -> Random.nextBytes(8) + OK
            else -> SECURITY_STATUS_NOT_SATISFIED
        }
    }

    companion object {
        const val SELECT: Byte = 0xA4.toByte()
        const val GET_CHALLENGE: Byte = 0x84.toByte()
        const val EXTERNAL_AUTHENTICATE: Byte = 0x82.toByte()
        private const val SELECT_BY_NAME: Byte = 0x04
        private val OK = byteArrayOf(0x90.toByte(), 0x00)
        private val SECURITY_STATUS_NOT_SATISFIED = byteArrayOf(0x69, 0x82.toByte())

        /** The instruction bytes the chip received since the last tag(), in order. */
        val commands = CopyOnWriteArrayList<Byte>()

        fun tag(): Tag {
            commands.clear()
            return ReflectionHelpers.callStaticMethod(
                Tag::class.java, "createMockTag",
                ClassParameter.from(ByteArray::class.java, Random.nextBytes(7)),
                ClassParameter.from(IntArray::class.java, intArrayOf(TagTechnology.ISO_DEP)),
                ClassParameter.from(Array<Bundle>::class.java, arrayOf(Bundle())),
                ClassParameter.from(Long::class.javaPrimitiveType, 0L)
            )
        }
    }
}
