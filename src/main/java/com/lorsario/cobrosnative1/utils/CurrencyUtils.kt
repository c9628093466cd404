/*
 * Formats amounts as grouped numbers whose locale and fraction digits depend on the currency code
 * and the amount, and parses typed amounts that use either comma or dot as the decimal mark. Both
 * formatCurrency and formatInputAmount go through formatNumber, which takes its locale from
 * localeFor and its digit count from decimalsFor. parseFlexibleNumber works on its own and keeps
 * no state.
 */
package com.lorsario.cobrosnative1.utils

import java.text.NumberFormat
import java.util.Locale

object CurrencyUtils {
    private fun decimalsFor(amount: Double, code: String): Int {
        val upper = code.uppercase()
        if (listOf("COP", "CLP", "PYG").contains(upper) && kotlin.math.abs(amount - amount.toLong()) < 1e-7) return 0
        // An amount within 1e-7 of a whole number gets 0 decimals, so 1500.0 gives "1,500" but
        // 12.5 gives 2 decimals.
        if (kotlin.math.abs(amount - amount.toLong()) < 1e-7) return 0
        return 2
    }

    private fun localeFor(code: String): Locale {
        val upper = code.uppercase()
        // BRL uses Brazilian grouping, with dot for thousands and comma for decimals, so 1234.5
        // gives "1.234,50". Every other code uses US grouping.
        return if (upper == "BRL") Locale("pt", "BR") else Locale.US
    }

    fun formatCurrency(amount: Double, symbol: String, code: String = "USD"): String {
        val formatted = formatNumber(amount, code)
        return "$symbol$formatted"
    }

    fun formatNumber(amount: Double, code: String = "USD"): String {
        return try {
            val formatter = NumberFormat.getNumberInstance(localeFor(code)).apply {
                // Setting the minimum and maximum to the same count fixes the digits, so 12.5
                // prints as "12.50" and never "12.5".
                minimumFractionDigits = decimalsFor(amount, code)
                maximumFractionDigits = decimalsFor(amount, code)
            }
            formatter.format(amount)
        } catch (_: Exception) {
            amount.toString()
        }
    }

    fun parseFlexibleNumber(raw: String?): Double? {
        if (raw.isNullOrBlank()) return null
        // Keeps only digits, commas, dots and minus signs, so "$ 1,234" becomes "1,234".
        val cleaned = raw.trim().replace(" ", "").replace(Regex("[^0-9,.-]"), "")
        if (cleaned.isBlank()) return null

        // With both separators, the last one is the decimal mark; with only one,
        // repeated use or exactly three trailing digits means a thousands separator.
        val lastComma = cleaned.lastIndexOf(',')
        val lastDot = cleaned.lastIndexOf('.')
        val normalized = when {
            lastComma >= 0 && lastDot >= 0 -> {
                if (lastComma > lastDot) {
                    cleaned.replace(".", "").replace(',', '.')
                } else {
                    cleaned.replace(",", "")
                }
            }
            lastComma >= 0 -> {
                val commaCount = cleaned.count { it == ',' }
                val decimals = cleaned.substringAfterLast(',', "").length
                // "1,234" becomes 1234, while "12,5" becomes 12.5.
                if (commaCount > 1 || decimals == 3) {
                    cleaned.replace(",", "")
                } else {
                    cleaned.replace(',', '.')
                }
            }
            lastDot >= 0 -> {
                val dotCount = cleaned.count { it == '.' }
                val decimals = cleaned.substringAfterLast('.', "").length
                // "1.234" becomes 1234, while "1.5" is kept as it is.
                if (dotCount > 1 || decimals == 3) {
                    cleaned.replace(".", "")
                } else {
                    cleaned
                }
            }
            else -> cleaned
        }

        // Leftovers that are not a valid number, such as "-" or "1-2", give null.
        return normalized.toDoubleOrNull()
    }

    fun formatInputAmount(amount: Double, code: String = "USD"): String = formatNumber(amount, code)
}
