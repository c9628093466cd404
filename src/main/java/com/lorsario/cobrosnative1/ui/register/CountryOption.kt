/*
 * Holds a country name paired with its currency string, compared by value.
 */
package com.lorsario.cobrosnative1.ui.register

data class CountryOption(
    val name: String,
    val currency: String
)
