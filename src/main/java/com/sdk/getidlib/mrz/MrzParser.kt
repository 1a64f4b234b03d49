/*
 * Turns OCR text into an MrzRecord by sliding a window over the cleaned lines, trying each format
 * in the enum's order, TD1 first. A window counts only when every line has the format's exact
 * length. It is then split into fields by fixed positions, and the two dates have letter
 * look-alikes replaced and are checked against their check digits. The first window that yields a
 * record wins, and windows whose dates fail are passed over, so a later run of lines can still
 * match.
 */
package com.sdk.getidlib.mrz

/**
 * Reads the machine readable zone of an ICAO 9303 document: TD1 (ID cards, 3 lines of 30
 * characters), TD2 (2 lines of 36) and TD3 (passports, 2 lines of 44).
 */
object MrzParser {

    private enum class MrzFormat(val lineCount: Int, val lineLength: Int) {
        TD1(3, 30),
        TD2(2, 36),
        TD3(2, 44)
    }

    /**
     * Cycled by position in checkDigit: weight 7 for the first character, then 3, then 1, then 7
     * again.
     */
    private val checkDigitWeights = intArrayOf(7, 3, 1)

    /**
     * Letters OCR reads in place of digits, for the fields that hold only digits.
     */
    private val digitLookAlikes = mapOf(
        'O' to '0', 'Q' to '0', 'D' to '0', 'I' to '1', 'L' to '1',
        'Z' to '2', 'S' to '5', 'G' to '6', 'B' to '8'
    )

    /**
     * Takes the recognized text, one MRZ line per text line; spaces are dropped and letters
     * upper-cased, and other lines around the MRZ are skipped. Returns null when no run of lines
     * has an MRZ format, or when a date is unreadable or fails its check digit. A document number
     * that fails its check digit is kept, with validDocumentNumber false.
     */
    fun parse(mrz: String): MrzRecord? {
        val lines = mrz.lines()
            .map { it.replace(" ", "").replace("\t", "").uppercase() }
            .filter { it.isNotEmpty() }
        for (format in MrzFormat.values()) {
            // Each start leaves room for a full window. With fewer lines than the format needs,
            // the range is empty and the format is skipped.
            for (start in 0..lines.size - format.lineCount) {
                val window = lines.subList(start, start + format.lineCount)
                // Each format has its own line length, so a window fits at most one format.
                if (window.any { it.length != format.lineLength }) continue
                val record = when (format) {
                    MrzFormat.TD1 -> parseTd1(window)
                    MrzFormat.TD2, MrzFormat.TD3 -> parseTd2OrTd3(window)
                }
                if (record != null) return record
            }
        }
        return null
    }

    private fun parseTd1(lines: List<String>): MrzRecord? {
        val (first, second, third) = lines
        // A number longer than 9 characters goes on into the optional data, which then ends with
        // its check digit; the usual check digit position holds '<'.
        val (number, numberCheck) = if (first[14] == '<' && first[15] != '<') {
            // Example: if the text from position 15 reads "7349<<<", rest is "7349", the number
            // gains "734" and its check digit is '4'. rest is never empty, because position 15 is
            // not '<'.
            val rest = first.substring(15).substringBefore('<')
            first.substring(5, 14) + rest.dropLast(1) to rest.last()
        } else {
            first.substring(5, 14) to first[14]
        }
        val (surname, givenNames) = parseNames(third)
        return buildRecord(
            number = number,
            numberCheck = numberCheck,
            surname = surname,
            givenNames = givenNames,
            nationality = second.substring(15, 18),
            birth = second.substring(0, 6),
            birthCheck = second[6],
            sex = second[7],
            expiry = second.substring(8, 14),
            expiryCheck = second[14]
        )
    }

    /**
     * TD2 and TD3 differ only in the length of the names and the optional data.
     */
    private fun parseTd2OrTd3(lines: List<String>): MrzRecord? {
        val (first, second) = lines
        // The names start after the document code and issuing state, at position 5.
        val (surname, givenNames) = parseNames(first.substring(5))
        return buildRecord(
            number = second.substring(0, 9),
            numberCheck = second[9],
            surname = surname,
            givenNames = givenNames,
            nationality = second.substring(10, 13),
            birth = second.substring(13, 19),
            birthCheck = second[19],
            sex = second[20],
            expiry = second.substring(21, 27),
            expiryCheck = second[27]
        )
    }

    private fun buildRecord(
        number: String,
        numberCheck: Char,
        surname: String,
        givenNames: String,
        nationality: String,
        birth: String,
        birthCheck: Char,
        sex: Char,
        expiry: String,
        expiryCheck: Char
    ): MrzRecord? {
        // Look-alike letters are replaced only in the dates. The document number may hold real
        // letters, so it is checked as read.
        val birthDigits = toDigits(birth)
        val expiryDigits = toDigits(expiry)
        // If either date fails its check digit, the whole window is rejected.
        if (!isValid(birthDigits, birthCheck) || !isValid(expiryDigits, expiryCheck)) return null
        // parseDate can still fail after the checks pass, for example on a month of 13 or on a
        // letter that counts in the check digit, and then the record is dropped.
        return MrzRecord(
            documentNumber = number.replace("<", ""),
            validDocumentNumber = isValid(number, numberCheck),
            surname = surname,
            givenNames = givenNames,
            nationality = nationality.replace("<", ""),
            dateOfBirth = parseDate(birthDigits, isInPast = true) ?: return null,
            sex = MrzSex.fromCode(sex),
            expirationDate = parseDate(expiryDigits, isInPast = false) ?: return null
        )
    }

    /**
     * "DOE<<JOHN<PAUL<<<" gives surname "DOE" and given names "JOHN PAUL".
     */
    private fun parseNames(field: String): Pair<String, String> {
        // limit 2 splits at the first "<<" only, so a later "<<" stays in the given names and
        // becomes two spaces.
        val parts = field.trimEnd('<').split("<<", limit = 2)
        val surname = parts[0].replace('<', ' ').trim()
        // With no "<<" separator, the whole field is the surname and the given names are empty.
        val givenNames = parts.getOrElse(1) { "" }.replace('<', ' ').trim()
        return surname to givenNames
    }

    private fun parseDate(digits: String, isInPast: Boolean): MrzDate? {
        if (digits.length != 6 || !digits.all { it.isDigit() }) return null
        val year = digits.substring(0, 2).toInt()
        val month = digits.substring(2, 4).toInt()
        val day = digits.substring(4, 6).toInt()
        if (month !in 1..12 || day !in 1..31) return null
        return MrzDate(year, month, day, isInPast)
    }

    private fun toDigits(field: String): String = field.map { digitLookAlikes[it] ?: it }.joinToString("")

    private fun isValid(field: String, check: Char): Boolean {
        val expected = checkDigit(field) ?: return false
        // A '<' in the check position counts as 0, and a look-alike letter is read as its digit.
        // Any other non-digit makes the field invalid.
        val actual = if (check == '<') 0 else (digitLookAlikes[check] ?: check).digitToIntOrNull()
        return expected == actual
    }

    /**
     * ICAO 9303 check digit: digits count as themselves, A to Z as 10 to 35 and '<' as 0, weighted
     * 7, 3, 1 in turn; the digit is the sum modulo 10. Null when the field holds another character.
     */
    private fun checkDigit(field: String): Int? {
        var sum = 0
        field.forEachIndexed { index, char ->
            val value = when (char) {
                in '0'..'9' -> char - '0'
                in 'A'..'Z' -> char - 'A' + 10
                '<' -> 0
                else -> return null
            }
            // Example: "740812" gives 49 + 12 + 0 + 56 + 3 + 2 = 122, so the check digit is 2.
            sum += value * checkDigitWeights[index % 3]
        }
        return sum % 10
    }
}
