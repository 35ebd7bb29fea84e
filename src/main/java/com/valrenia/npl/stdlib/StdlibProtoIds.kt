package com.valrenia.npl.stdlib

/**
 * The proto id of the standard library's DayOfWeek enum.
 */
const val PROTO_ID_DAY_OF_WEEK = "/lang/datetime/DayOfWeek"
