/*
 * Checks MrzParser.parse on three MRZ layouts: two-line TD3 passports, two-line TD2 documents and
 * three-line TD1 cards. The zone is found among other text, and spaces and lower case are
 * tolerated. A wrong document-number check digit keeps the record but clears validDocumentNumber.
 * A wrong birth-date check digit, a cut-short zone or empty input gives null. Dates print as
 * YYMMDD and expand to ISO dates.
 */
package com.sdk.getidlib.mrz

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The MRZ lines are made up; their check digits were computed with the ICAO 9303 7-3-1 rule.
 */
class MrzParserTest {

    @Test
    fun parsesTd3PassportAmongOtherText() {
        // This first line is not MRZ text and has to be skipped.
        val record = MrzParser.parse(
            "REISEPASS <<\n" +
                "P<DEUBRIGHTWATER<<ELOISE<JUNE<<<<<<<<<<<<<<<\n" +
                "C7R4X92K13DEU8704153F3109225<<<<<<<<<<<<<<06"
        )

        assertNotNull(record)
        record!!
        assertEquals("BRIGHTWATER", record.surname)
        // A single < between given names becomes a space, while the double << separates surname
        // from given names.
        assertEquals("ELOISE JUNE", record.givenNames)
        assertEquals("DEU", record.nationality)
        assertEquals("C7R4X92K1", record.documentNumber)
        assertTrue(record.validDocumentNumber)
        assertEquals("870415", record.dateOfBirth.toString())
        // Year 87 expands to 1987 here, while 02 in the next test gives 2002, so the century
        // follows the two-digit year.
        assertEquals("1987-04-15", record.dateOfBirth.toDateString())
        assertEquals("310922", record.expirationDate.toString())
        assertEquals(MrzSex.FEMALE, record.sex)
        assertEquals("Female", record.sex.toString())
    }

    @Test
    fun parsesTd2WithSpacesAndLowerCase() {
        // With spaces dropped the second line is 36 characters, and ab1234567 is upper-cased to
        // AB1234567, followed by its check digit 1.
        val record = MrzParser.parse(
            "I<LTUVANAGAS<<TOMAS<<<<<<<<<<<<<<<<<\n" +
                "ab12345671 LTU 0211303M2801016<<<<<<<0"
        )

        assertNotNull(record)
        record!!
        assertEquals("VANAGAS", record.surname)
        assertEquals("TOMAS", record.givenNames)
        assertEquals("LTU", record.nationality)
        assertEquals("AB1234567", record.documentNumber)
        assertTrue(record.validDocumentNumber)
        assertEquals("021130", record.dateOfBirth.toString())
        assertEquals("2002-11-30", record.dateOfBirth.toDateString())
        assertEquals("280101", record.expirationDate.toString())
        assertEquals(MrzSex.MALE, record.sex)
    }

    @Test
    fun parsesTd1IdCard() {
        val record = MrzParser.parse(
            "IDUSAX4F7G2N8P7<<<<<<<<<<<<<<<\n" +
                "9507074<3005316USA<<<<<<<<<<<8\n" +
                "OKONKWO<<CHIDI<EMEKA<<<<<<<<<<"
        )

        assertNotNull(record)
        record!!
        assertEquals("OKONKWO", record.surname)
        assertEquals("CHIDI EMEKA", record.givenNames)
        assertEquals("USA", record.nationality)
        assertEquals("X4F7G2N8P", record.documentNumber)
        assertTrue(record.validDocumentNumber)
        assertEquals("950707", record.dateOfBirth.toString())
        assertEquals("1995-07-07", record.dateOfBirth.toDateString())
        assertEquals("300531", record.expirationDate.toString())
        // A < in the sex position maps to UNSPECIFIED.
        assertEquals(MrzSex.UNSPECIFIED, record.sex)
    }

    @Test
    fun keepsRecordWithWrongDocumentNumberCheckDigit() {
        // The document number's check digit is 3; 4 is given.
        val record = MrzParser.parse(
            "P<DEUBRIGHTWATER<<ELOISE<JUNE<<<<<<<<<<<<<<<\n" +
                "C7R4X92K14DEU8704153F3109225<<<<<<<<<<<<<<06"
        )

        assertNotNull(record)
        // The bad digit only clears the flag; the number and the name are still parsed.
        assertFalse(record!!.validDocumentNumber)
        assertEquals("C7R4X92K1", record.documentNumber)
        assertEquals("BRIGHTWATER", record.surname)
    }

    @Test
    fun rejectsWrongBirthDateCheckDigitAndUnknownFormats() {
        // The birth date's check digit is 3; 5 is given.
        assertNull(
            MrzParser.parse(
                "P<DEUBRIGHTWATER<<ELOISE<JUNE<<<<<<<<<<<<<<<\n" +
                    "C7R4X92K13DEU8704155F3109225<<<<<<<<<<<<<<06"
            )
        )
        // Lines cut short match no layout.
        assertNull(MrzParser.parse("P<DEUBRIGHTWATER<<ELOISE\nC7R4X92K13DEU870415"))
        // Empty input also gives null rather than throwing.
        assertNull(MrzParser.parse(""))
    }
}
