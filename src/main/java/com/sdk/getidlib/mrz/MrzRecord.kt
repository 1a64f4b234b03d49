package com.sdk.getidlib.mrz

/**
 * The fields read from a document's MRZ. Names have their '<' fillers turned into spaces, codes
 * and numbers have them removed. validDocumentNumber tells whether the number matched its check
 * digit.
 */
data class MrzRecord(
    val documentNumber: String,
    val validDocumentNumber: Boolean,
    val surname: String,
    val givenNames: String,
    val nationality: String,
    val dateOfBirth: MrzDate,
    val sex: MrzSex,
    val expirationDate: MrzDate
)
