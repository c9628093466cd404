/*
 * Groups the daily and weekly ResultItem lists with cash totals and client counts; every field
 * after totalClientsCount has a default, so callers may leave those out.
 */
package com.lorsario.cobrosnative1.data.model

/**
 * Amounts hold no currency of their own, so currencySymbol and currencyCode travel with them and
 * default to "$" and COP.
 */
data class ResultsData(
    val dailySummary: List<ResultItem>,
    val weeklySummary: List<ResultItem>,
    val cajaActual: Double,
    val estimadoCobrar: Double,
    val visitedClientsCount: Int,
    val paidClientsCount: Int,
    val totalClientsCount: Int,
    val ultimaLiquidada: String? = null,
    val cobradoDesdeLiquidacion: Double = 0.0,
    val cobroName: String? = null,
    // Cierre de caja
    val canLiquidate: Boolean = false,
    val liquidationMessage: String? = null,
    val trialEndsAt: String? = null,
    val paidUntil: String? = null,
    // Divisa local, para formatear montos
    val currencySymbol: String = "$",
    val currencyCode: String = "COP"
)
