/*
 * Checks that CurrencyUtils reads amounts written with either dot or comma as the decimal
 * separator, and that it formats whole amounts without decimals, using each currency's separators.
 */
package com.lorsario.cobrosnative1.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CurrencyUtilsTest {
    @Test
    fun parsesBothSeparatorStyles() {
        assertEquals(1234.56, CurrencyUtils.parseFlexibleNumber("R$ 1.234,56")!!, 1e-9)
        assertEquals(1234.56, CurrencyUtils.parseFlexibleNumber("$1,234.56")!!, 1e-9)
        // A lone comma followed by three digits is read as a thousands separator, while one
        // followed by two digits is read as a decimal separator.
        assertEquals(1234.0, CurrencyUtils.parseFlexibleNumber("1,234")!!, 1e-9)
        assertEquals(1.23, CurrencyUtils.parseFlexibleNumber("1,23")!!, 1e-9)
        assertEquals(1234567.0, CurrencyUtils.parseFlexibleNumber("1.234.567")!!, 1e-9)
        assertNull(CurrencyUtils.parseFlexibleNumber("abc"))
    }

    @Test
    fun formatsWholeAmountsWithoutDecimals() {
        assertEquals("$1,500", CurrencyUtils.formatCurrency(1500.0, "$", "COP"))
        assertEquals("$12.50", CurrencyUtils.formatCurrency(12.5, "$", "USD"))
        assertEquals("R$1.234,50", CurrencyUtils.formatCurrency(1234.5, "R$", "BRL"))
    }
}
