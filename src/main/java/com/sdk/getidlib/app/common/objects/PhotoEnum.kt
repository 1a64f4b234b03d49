/*
 * Lists the captured media kinds: the two document sides, SELFIE, VIDEO and NFC_FACE.
 */
package com.sdk.getidlib.app.common.objects

enum class PhotoEnum {
    FRONT,
    BACK,
    SELFIE,
    VIDEO,
    NFC_FACE
}
