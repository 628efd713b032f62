package com.lorrilin.defsquid.utils

import android.content.Context

object PrefsHelper {
    /** Saves into DefSquidPref: booleans and whole numbers as such, the rest as text. */
    fun save(context: Context, key: String, value: Any) {
        val editor = context.getSharedPreferences("DefSquidPref", Context.MODE_PRIVATE).edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Number -> editor.putLong(key, value.toLong())
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }
}
