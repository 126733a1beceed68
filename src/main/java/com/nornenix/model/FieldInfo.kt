/*
 * Every property defaults to empty text, 0 or false, so a field that is never read in is never
 * null.
 */
package com.nornenix.model

/**
 * One field of NPWA_UBGetFieldList (FLDID, FLDNAME, FLDTYPE, MAXLEN, ISPF, ISAF, ISMND) as NPUtilityDetails reads it.
 */
class FieldInfo {
    var fieldId: String = ""
    var fieldName: String = ""
    var fieldType: String = ""
    var maxLength: Int = 0
    var isPf: Int = 0
    var isAf: Int = 0
    var mandatory: Boolean = false
}
