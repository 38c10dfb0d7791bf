package app.capture

/** Configuration of the PDF import screen. */
class PdfPageSelection private constructor(
    val pages: ArrayList<String>,
    val notAllowedCharacters: List<String>,
    val emptyNameMessage: String,
    val invalidCharsMessageFormat: String,
    val isEnabled: Boolean,
    val isSelectable: Boolean,
    val color: Int,
    val validator: Any
) {
    /**
     * The primary constructor is private, so validator can only come in through these two
     * constructors. It is therefore always an ImportNameValidator or a PdfImportValidator, even
     * though it is stored as Any.
     */
    constructor(
        pages: ArrayList<String>,
        notAllowedCharacters: List<String>,
        emptyNameMessage: String,
        invalidCharsMessageFormat: String,
        isEnabled: Boolean,
        isSelectable: Boolean,
        color: Int,
        validator: app.compat.ImportNameValidator
    ) : this(
        pages, notAllowedCharacters, emptyNameMessage, invalidCharsMessageFormat,
        isEnabled, isSelectable, color, validator as Any
    )

    constructor(
        pages: ArrayList<String>,
        notAllowedCharacters: List<String>,
        emptyNameMessage: String,
        invalidCharsMessageFormat: String,
        isEnabled: Boolean,
        isSelectable: Boolean,
        color: Int,
        validator: ha.PdfImportValidator
    ) : this(
        pages, notAllowedCharacters, emptyNameMessage, invalidCharsMessageFormat,
        isEnabled, isSelectable, color, validator as Any
    )
}
