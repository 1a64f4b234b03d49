/*
 * Declares the chip reading screen: the presenter provides the MRZ that opens the chip and stores
 * the file and record text read from it.
 */
package com.sdk.getidlib.presentation.features.nfc

import com.sdk.getidlib.mrz.MrzRecord
import com.sdk.getidlib.presentation.global.BaseContract

import java.io.File

/**
 * Contract for reading the document's chip.
 */
interface NfcContract {
    interface Presenter : BaseContract.Presenter<View> {
        /**
         * The MRZ read from the document photo; its number and dates open the chip.
         */
        val mrzRecord: MrzRecord?

        fun saveNfcFile(file: File)

        fun saveNfcRecord(record: String)
    }

    interface View : BaseContract.View
}
