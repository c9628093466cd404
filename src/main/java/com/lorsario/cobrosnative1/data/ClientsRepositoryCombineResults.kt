/*
 * Builds the results summary for one cobro: totals and history lists for money collected, loans
 * issued and expenses, both for today and for the week, plus the cash balance, the expected
 * collection and client counts. The invoke operator takes a positional array of combined inputs.
 * It uses the server detail when present, either as an object or parsed from its JSON copy.
 * Otherwise it rebuilds the figures from the cuota and abono JSON stored on local loans. It then
 * adds the pending, not yet synced transactions on top, and deletes pending expenses already
 * covered by a server liquidation in the background. Dates are judged in the America/Bogota zone,
 * and every call that gets past the input casts emits exactly one ResultsData.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.local.entity.ClientEntity
import com.lorsario.cobrosnative1.data.local.entity.LoanEntity
import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity
import com.lorsario.cobrosnative1.data.model.HistoryEntry
import com.lorsario.cobrosnative1.data.model.ResultItem
import com.lorsario.cobrosnative1.data.model.ResultsData
import com.lorsario.cobrosnative1.data.remote.AbonoDto
import com.lorsario.cobrosnative1.data.remote.CobroDetalleData
import com.lorsario.cobrosnative1.data.remote.CuotaDto
import com.lorsario.cobrosnative1.data.remote.IndividualPlanStatusResponse
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Callable object that combines loans, pending transactions, server detail and settings into one
 * ResultsData. The wrapped repository supplies the Gson instance, money parsing and deletion of
 * pending transactions, and its companion supplies the normalization and date helpers used
 * throughout.
 */
class ClientsRepositoryCombineResults(private val repository: ClientsRepository) {
    /**
     * The array is positional: index 0 is the loans, 1 the pending transactions, 2 the parsed
     * server detail, 3 the stored cash balance, 4 all clients, 5 the cobro id, 6 its name, 7 the
     * detail JSON, 8 a timestamp, 9 the last liquidation text, 10 the plan status, 11 the currency
     * symbol and 12 the currency code. The casts run before the try block, so a wrong type or a
     * short array throws to the caller and nothing is emitted.
     */
    suspend operator fun invoke(collector: FlowCollector<ResultsData>, os: Array<Any?>) {
        val loans = os[0] as List<LoanEntity>
        val pendings = os[1] as List<PendingTransactionEntity>
        val detalleSt = os[2] as? CobroDetalleData
        val saldoCajaFromDb = os[3] as Double
        val allClients = os[4] as List<ClientEntity>
        val cobroId = os[5] as Int
        var cobroName = os[6] as? String
        val detalleJson = os[7] as? String
        val detalleTimestamp = os[8] as Long
        val ultimaLiquidadaFromFlow = os[9] as? String
        val planStatus = os[10] as? IndividualPlanStatusResponse
        val currencySymbol = os[11] as String
        val currencyCode = os[12] as String

        // Si detalleSt es nulo pero tenemos JSON, lo parseamos
        val finalDetalleSt = detalleSt ?: (if (!detalleJson.isNullOrEmpty()) try {
            repository.gson.fromJson(detalleJson, CobroDetalleData::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } else null)

        // Any exception in this block yields an empty result. That result still carries the plan
        // status and the currency symbol and code, so the collector always receives a value.
        val data = try {
            // Every notion of "today" and "this week" uses Bogotá time, so the totals do not shift
            // with the device's time zone.
            val tzBogota = java.util.TimeZone.getTimeZone("America/Bogota")
            val today = Calendar.getInstance(tzBogota).time
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            sdf.timeZone = tzBogota
            // todayStr is the yyyy-MM-dd key compared against pending dates and searched for
            // inside the cuota JSON.
            val todayStr = sdf.format(today)
            
            val calWeek = Calendar.getInstance(tzBogota)
            calWeek.firstDayOfWeek = Calendar.MONDAY
            // With Monday as the first day of the week, setting DAY_OF_WEEK to Monday moves the
            // calendar back to the Monday of the current week, keeping the current time of day
            // until the fields below are cleared.
            calWeek.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
            val startOfWeek = calWeek.time
            calWeek.set(Calendar.HOUR_OF_DAY, 0)
            calWeek.set(Calendar.MINUTE, 0)
            calWeek.set(Calendar.SECOND, 0)
            // Monday at 00:00:00 Bogotá time in epoch millis. A pending transaction counts toward
            // the week only if its timestamp is at or after this value.
            val startOfWeekTimestamp = calWeek.timeInMillis
            
            // Listas mutables de historial
            val cobradoHoy = mutableListOf<HistoryEntry>()
            val ventasHoy = mutableListOf<HistoryEntry>()
            val gastosHoy = mutableListOf<HistoryEntry>()
            val cobradoWeek = mutableListOf<HistoryEntry>()
            val ventasWeek = mutableListOf<HistoryEntry>()
            val gastosWeek = mutableListOf<HistoryEntry>()
            
            // A cobro id of zero or less means no cobro filter, so every client is used to build
            // the name and cedula sets below.
            val clientsInThisCobro = if (cobroId <= 0) allClients else allClients.filter { it.cobro_id == cobroId }
            
            val activeLoans = loans.filter { 
                // Commas are stripped before parsing, so "1,250.50" becomes 1250.5. A null, blank
                // or unparseable debt counts as 0.0, which leaves the loan out.
                val deudaValue = try { it.deuda?.replace(",", "")?.toDouble() ?: 0.0 } catch (e: Exception) { 0.0 }
                val estadoLower = it.estado?.lowercase()
                // A loan is active when it owes more than one cent and its estado is missing, or
                // is "activo" or "vigente" in any letter case.
                deudaValue > 0.01 && (estadoLower == null || estadoLower == "activo" || estadoLower == "vigente")
            }

            // paidClients: claves de cliente ÚNICOS (ID:X o cedula o nombre)
            val visitedClientKeys = mutableSetOf<String>()
            val paidClientKeys = mutableSetOf<String>()

            // Cedulas and client names of active loans are normalized once into sets, so each
            // client below is checked with a lookup instead of a scan over the loans.
            val activeLoanCedulas = activeLoans.mapNotNull { it.cedula }.filter { it.isNotEmpty() }.map { ClientsRepository.normalizeForResults(it) }.toSet()
            val activeLoanClientNames = activeLoans.mapNotNull { it.cliente }.filter { it.isNotEmpty() }.map { ClientsRepository.normalizeForResults(it) }.toSet()

            var countClientsWithDebt = 0
            for (c in allClients) {
                // The client counts when no cobro is selected, when it belongs to the selected
                // cobro, or when it has no cobro at all (cobro id 0 or null). This filter is wider
                // than the one at the clientsInThisCobro line.
                val matchCobro = (cobroId == 0) || (c.cobro_id == cobroId) || (c.cobro_id == 0) || (c.cobro_id == null)
                if (!matchCobro) continue
                val cNorm = ClientsRepository.normalizeForResults(c.cedula)
                // A match by cedula is enough, and the continue stops the same client from also
                // being counted through a name match. Each client adds at most one to the count.
                if (cNorm.isNotEmpty() && activeLoanCedulas.contains(cNorm)) { countClientsWithDebt++; continue }
                val nNorm = ClientsRepository.normalizeForResults(c.nombre)
                val aNorm = ClientsRepository.normalizeForResults(c.apellido)
                // The name fallback tries the normalized nombre and apellido joined with no
                // separator, then the nombre alone. Both are compared against the normalized loan
                // cliente values.
                if (activeLoanClientNames.contains("$nNorm$aNorm") || activeLoanClientNames.contains(nNorm)) countClientsWithDebt++
            }

            // When no name was given, the cobro name falls back to the nombre_cobro of the first
            // client in the cobro. It stays null when the cobro has no clients.
            if (cobroName == null && clientsInThisCobro.isNotEmpty()) cobroName = clientsInThisCobro.first().nombre_cobro

            // Nombres de clientes con pago registrado
            val paidClientNames = mutableSetOf<String>()

            // These sets hold raw, unnormalized values. Every check against them below is an exact
            // string match, unlike the normalized sets above.
            val cobroCedulas = clientsInThisCobro.mapNotNull { it.cedula }.toSet()
            val cobroClientNamesRaw = clientsInThisCobro.mapNotNull { it.nombre }.toSet()
            // Builds "nombre apellido" with missing parts left empty and the ends trimmed, so a
            // client with no apellido is just their nombre.
            val cobroClientNames = clientsInThisCobro.map { "${it.nombre ?: ""} ${it.apellido ?: ""}".trim() }.toSet()

            // IDs de los préstamos que pertenecen a los clientes de este cobro
            val cobroLoanIds = mutableSetOf<Int>()
            loans.forEach {
                // A loan belongs to this cobro when its cedula or its cliente text exactly matches
                // a client of the cobro. Pending payments and abonos are counted only for loan ids
                // in this set.
                if ((it.cedula != null && cobroCedulas.contains(it.cedula)) || (it.cliente != null && cobroClientNamesRaw.contains(it.cliente))) cobroLoanIds.add(it.id)
            }

            // Momento de la última liquidación (0 si no hay o no se puede leer)
            var liquidadaMillis = 0L
            // The full date-time form is tried first, then the date-only form. If both fail,
            // liquidadaMillis stays 0, which the isAfterLiquidada checks receive as "no
            // liquidation".
            if (!ultimaLiquidadaFromFlow.isNullOrEmpty()) {
                try {
                    val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).apply { timeZone = tzBogota }
                    liquidadaMillis = fmt.parse(ultimaLiquidadaFromFlow)?.time ?: 0L
                } catch (e: Exception) {
                    try {
                        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply { timeZone = tzBogota }
                        liquidadaMillis = fmt.parse(ultimaLiquidadaFromFlow)?.time ?: 0L
                    } catch (e2: Exception) { }
                }
            }

            // Relaciones para preoblar las tablas internas
            val loanNameMap = mutableMapOf<Int, String>()
            val loanIdToDataMap = mutableMapOf<Int, LoanEntity>()
            val loanIdToCuotaValue = mutableMapOf<Int, Double>() 
            // Per-loan client key used for the paid-client counts, so several loans or payments of
            // one client collapse into a single key.
            val loanIdToClienteKey = mutableMapOf<Int, String?>()  // para contar clientes paid
            
            loans.forEach { 
                loanIdToDataMap[it.id] = it
                // The cuota value is parsed once per loan. Pending PAY_QUOTAS entries multiply it
                // by the number of cuotas paid.
                loanIdToCuotaValue[it.id] = ClientsRepository.parseMoneyForResults(it.valor_cuota)
                loanNameMap[it.id] = it.cliente ?: "Cliente"
                // normalizar clave de cliente por loan_id para sumar paidClients correctamente
                val cKey = if (it.cliente_id != null) "ID:${it.cliente_id}" else it.cedula?.let { c -> ClientsRepository.normalizeForResults(c) }?.takeIf { k -> k.isNotEmpty() } ?: ClientsRepository.normalizeForResults(it.cliente)
                loanIdToClienteKey[it.id] = cKey
            }
            
            // These three indexes (by normalized cedula, by normalized full name, and by the first
            // word of that name) are handed to findLoanIdByContext as mutable maps. They resolve
            // server items that arrive without a usable prestamo_id.
            val loansByCedula = loans.filter { !it.cedula.isNullOrBlank() }.groupBy { ClientsRepository.normalizeForResults(it.cedula) }.mapValues { it.value.toMutableList() }.toMutableMap()
            val loansByClientName = loans.filter { !it.cliente.isNullOrBlank() }.groupBy { ClientsRepository.normNameForResults(it.cliente) }.mapValues { it.value.toMutableList() }.toMutableMap()
            val loansByClientNamePart = loans.filter { !it.cliente.isNullOrBlank() }.groupBy { 
                ClientsRepository.normNameForResults(it.cliente).split(" ").firstOrNull() ?: "" 
            }.mapValues { it.value.toMutableList() }.toMutableMap()
            
            var cobradoHoyValue = 0.0
            var cobradoWeekValue = 0.0
            var ventasHoyValue = 0.0
            var ventasWeekValue = 0.0
            var gastosHoyValue = 0.0
            var gastosWeekValue = 0.0
            var totalCobradoPendingPayload = 0.0
            var totalVentasPendingPayload = 0.0
            var totalPendingGastosFiltered = 0.0

            // Ids of pending expenses found to be covered by the last server liquidation. They are
            // skipped in the totals and deleted once the loop ends.
            val consumedPendingIds = mutableSetOf<Int>()

            // Claves de gastos del servidor (para dedup)
            val serverGastoKeys = mutableSetOf<String>()


            // ── 1. Datos del servidor
            if (finalDetalleSt != null) {
                // Cobrado Hoy desde el servidor
                finalDetalleSt.det_cobrado_hoy?.forEach { item ->
                    val clientFull = "${item.nombre ?: ""} ${item.apellido ?: ""}".trim()
                    // Server items are kept only when the full name matches a client of this cobro
                    // exactly, or the bare nombre matches one.
                    val isCorrectCobro = cobroClientNames.contains(clientFull) || cobroClientNamesRaw.contains(item.nombre)
                    if (isCorrectCobro) {
                        val iType = item.tipo ?: item.descripcion ?: ""
                        // The label is "Abono" when tipo (or descripcion when tipo is null) equals
                        // "Abono" in any case. Everything else, including an empty value, is
                        // labelled "Cuota".
                        val finalLabel = if (iType.equals("Abono", true)) "Abono" else "Cuota"
                        val desc = "$clientFull - $finalLabel"
                        val monto = repository.parseMoneyGlobal(item.monto)
                        val iCedula = item.cedula
                        val pId = item.prestamo_id ?: 0
                        // A positive prestamo_id known locally is used as is. Otherwise the loan
                        // is guessed from the cedula, the name and the amount.
                        val loanId = if(pId > 0 && loanIdToDataMap.containsKey(pId)) pId else ClientsRepository.findLoanIdByContext(loansByCedula, loansByClientName, loansByClientNamePart, item.nombre, item.apellido, iCedula, monto, true)
                        // Items whose prestamo_id is non-zero but not a local loan are dropped
                        // entirely. For example, prestamo_id 57 with no local loan 57 adds nothing
                        // to the list, the total or the client sets.
                        val skip = pId != 0 && !loanIdToDataMap.containsKey(pId)
                        if (!skip) {
                            cobradoHoy.add(HistoryEntry(desc, item.hora ?: "", monto, null, loanId, clientFull.ifBlank { null }, iCedula, finalLabel))
                            paidClientNames.add(clientFull)
                            cobradoHoyValue += monto
                            // The paid key is looked up from the resolved loan, then from the raw
                            // prestamo_id. If neither maps to a key, the normalized full name is
                            // used.
                            ClientsRepository.addPaidClient(visitedClientKeys, paidClientKeys, loanIdToClienteKey[loanId ?: pId] ?: ClientsRepository.normalizeForResults(clientFull))
                        }
                    }
                }
                
                // Ventas Hoy desde el servidor
                finalDetalleSt.det_ventas_hoy?.forEach { item ->
                    val clientFull = "${item.nombre ?: ""} ${item.apellido ?: ""}".trim()
                    val isCorrectCobro = cobroClientNames.contains(clientFull) || cobroClientNamesRaw.contains(item.nombre)
                    if (isCorrectCobro) {
                        val pId = item.prestamo_id ?: 0
                        val monto = repository.parseMoneyGlobal(item.monto)
                        // For today's sales a positive prestamo_id is taken as the loan id without
                        // checking that it exists locally. A missing or non-positive id triggers
                        // the context lookup.
                        val loanId = if(pId > 0) pId.takeIf { it > 0 } else ClientsRepository.findLoanIdByContext(loansByCedula, loansByClientName, loansByClientNamePart, item.nombre, item.apellido, item.cedula, monto, true)
                        
                        // A positive id must exist locally. For zero or negative ids, the lookup
                        // must have found a loan.
                        val isValidLoanId = if (pId > 0) loanIdToDataMap.containsKey(pId) else (loanId != null)
                        
                        // A prestamo_id of exactly 0 is always shown, even when the lookup found
                        // nothing. A negative id is shown only if the lookup succeeded.
                        if (isValidLoanId || pId == 0) {
                            val desc = "Préstamo: $clientFull"
                            ventasHoy.add(HistoryEntry(desc, item.hora ?: "", monto, null, loanId, clientFull.ifBlank { null }, item.cedula, "Préstamo"))
                            ventasHoyValue += monto
                        }
                    }
                }

                // Gastos Hoy de calculo y sumatorio
                finalDetalleSt.det_gastos_hoy?.forEach { item ->
                    gastosHoy.add(HistoryEntry(item.descripcion ?: "Gasto", item.hora ?: "", repository.parseMoneyGlobal(item.monto), item.estado))
                    // Rejected expenses still appear in the list with their estado, but they add
                    // nothing to the total. The comparison is case-sensitive.
                    if (item.estado != "rechazado") gastosHoyValue += repository.parseMoneyGlobal(item.monto)
                }
                
                // Claves de gastos del servidor para deduplicar los gastos pendientes
                for (d in finalDetalleSt.det_gastos_hoy ?: emptyList()) { val dDesc = d.descripcion?.trim()?.lowercase() ?: ""; serverGastoKeys.add("hoy|$dDesc|${repository.parseMoneyGlobal(d.monto)}") }
                // Weekly keys use the first ten characters of fecha_full. They line up with a
                // pending expense's yyyy-MM-dd date only when fecha_full starts with a date in
                // that form.
                for (d in finalDetalleSt.det_gastos_semana ?: emptyList()) { val dDesc = d.descripcion?.trim()?.lowercase() ?: ""; serverGastoKeys.add("${(d.fecha_full ?: "").take(10)}|$dDesc|${repository.parseMoneyGlobal(d.monto)}") }
            }

            // ── 2. Datos semanales del servidor
            finalDetalleSt?.det_cobrado_semana?.forEach { item ->
                val clientFull = "${item.nombre ?: ""} ${item.apellido ?: ""}".trim()
                val isCorrectCobro = cobroClientNames.contains(clientFull) || cobroClientNamesRaw.contains(item.nombre)
                if (isCorrectCobro) {
                    val iType = item.tipo ?: item.descripcion ?: ""
                    val finalLabel = if (iType.equals("Abono", true)) "Abono" else "Cuota"
                    val desc = "$clientFull - $finalLabel"
                    val monto = repository.parseMoneyGlobal(item.monto)
                    val iCedula = item.cedula
                    // Unlike today's collections, weekly items keep any positive prestamo_id even
                    // if no local loan has it. The context lookup runs only when the id is missing
                    // or not positive.
                    val loanId = (item.prestamo_id?.takeIf { it > 0 }) ?: ClientsRepository.findLoanIdByContext(loansByCedula, loansByClientName, loansByClientNamePart, item.nombre, item.apellido, iCedula, monto, true)
                    val fecha = item.fecha_full ?: ""
                    cobradoWeek.add(HistoryEntry(desc, fecha, monto, null, loanId, clientFull.ifBlank { null }, iCedula, finalLabel))
                    cobradoWeekValue += monto
                }
            }
            
            finalDetalleSt?.det_ventas_semana?.forEach { item ->
                val clientFull = "${item.nombre ?: ""} ${item.apellido ?: ""}".trim()
                val isCorrectCobro = cobroClientNames.contains(clientFull) || cobroClientNamesRaw.contains(item.nombre)
                if (isCorrectCobro) {
                    // Excluir préstamos locales eliminados o anulados
                    val isAnulado = item.prestamo_id?.let { pId ->
                        pId > 0 && loanIdToDataMap.let { it[pId] }.let { l ->
                            l?.deleted_at != null || l?.estado == "anulado"
                        }
                    } ?: false
                    if (!isAnulado) {
                        val monto = repository.parseMoneyGlobal(item.monto)
                        val cedula = item.cedula
                        val loanId = item.prestamo_id?.takeIf { it > 0 } ?: ClientsRepository.findLoanIdByContext(loansByCedula, loansByClientName, loansByClientNamePart, item.nombre, item.apellido, cedula, monto, true)
                        val desc = "Préstamo: $clientFull"
                        ventasWeek.add(HistoryEntry(desc, item.fecha_full ?: "", monto, null, loanId, clientFull.ifBlank { null }, cedula, "Préstamo"))
                        ventasWeekValue += monto
                    }
                }
            }

            // Same rule as today's expenses: rejected items are listed but not summed.
            finalDetalleSt?.det_gastos_semana?.forEach { item ->
                gastosWeek.add(HistoryEntry(item.descripcion ?: "Gasto", item.fecha_full ?: "", repository.parseMoneyGlobal(item.monto), item.estado))
                if (item.estado != "rechazado") gastosWeekValue += repository.parseMoneyGlobal(item.monto)
            }

            // ── 3. Sin detalle del servidor: cálculo local desde los préstamos
            if (finalDetalleSt == null) {
                loans.forEach { loan ->
                    if (cobroName != null && (loan.cedula == null || !cobroCedulas.contains(loan.cedula)) && (loan.cliente == null || !cobroClientNamesRaw.contains(loan.cliente))) return@forEach
                    val monto = ClientsRepository.parseMoneyForResults(loan.monto)
                    val clienteNombre = loan.cliente ?: "N/A"
                    val cedula = loan.cedula
                    
                    // Today's sales need the loan date to be today and after the last liquidation.
                    // The weekly figure just below only checks the liquidation time, so in this
                    // local path "week" means everything since the last liquidation.
                    if (ClientsRepository.isDateToday(todayStr, tzBogota, loan.fecha_prestamo) && ClientsRepository.isAfterLiquidada(liquidadaMillis, tzBogota, loan.fecha_prestamo)) {
                        ventasHoyValue += monto
                        ventasHoy.add(HistoryEntry("Préstamo: $clienteNombre", "Hoy", monto, null, loan.id.takeIf { it > 0 }, clienteNombre.ifBlank { null }, cedula, "Préstamo"))
                    }
                    if (ClientsRepository.isAfterLiquidada(liquidadaMillis, tzBogota, loan.fecha_prestamo)) {
                        ventasWeekValue += monto
                        ventasWeek.add(HistoryEntry("Préstamo: $clienteNombre", loan.fecha_prestamo ?: "", monto, null, loan.id.takeIf { it > 0 }, clienteNombre.ifBlank { null }, cedula, "Préstamo"))
                    }

                    val cuotasJson = loan.cuotas_list_json
                    // A plain text search for today's date decides the branch. When it is found,
                    // each cuota may count for today and for the week; otherwise only the weekly
                    // fallback below runs. An empty list "[]" cannot contain the date, so it skips
                    // parsing here.
                    if (!cuotasJson.isNullOrEmpty() && cuotasJson.contains(todayStr)) {
                        val cuotas: List<CuotaDto>? = try {
                            repository.gson.fromJson(cuotasJson, object : TypeToken<List<CuotaDto>>() {}.type)
                        } catch (e: Exception) { null }
                        cuotas?.forEach { c ->
                            var amount = ClientsRepository.parseMoneyForResults(c.monto_pagado)
                            val isPaid = (amount > 0) || c.estado.equals("pagado", true) || c.estado.equals("cancelado", true)
                            // A cuota marked "pagado" or "cancelado" with no recorded amount
                            // counts as one full cuota of the loan. For example, monto_pagado 0
                            // with a valor_cuota of 20000 adds 20000.
                            if (amount == 0.0 && isPaid) amount = ClientsRepository.parseMoneyForResults(loan.valor_cuota)
                            if (isPaid && amount > 0 && ClientsRepository.isDateToday(todayStr, tzBogota, c.fecha_pago) && ClientsRepository.isAfterLiquidada(liquidadaMillis, tzBogota, c.fecha_pago)) {
                                cobradoHoyValue += amount
                                cobradoHoy.add(HistoryEntry("Cuota ${c.numero_cuota}: $clienteNombre", "Hoy", amount, null, loan.id.takeIf { it > 0 }, clienteNombre.ifBlank { null }, cedula, "Cuota"))
                                paidClientNames.add(clienteNombre)
                                // The paid key comes from the per-loan map. If the loan has no
                                // entry, the helper receives null.
                                ClientsRepository.addPaidClient(visitedClientKeys, paidClientKeys, loanIdToClienteKey[loan.id])
                            }
                            if (isPaid && amount > 0 && ClientsRepository.isAfterLiquidada(liquidadaMillis, tzBogota, c.fecha_pago)) {
                                cobradoWeekValue += amount
                                cobradoWeek.add(HistoryEntry("Cuota ${c.numero_cuota}: $clienteNombre", c.fecha_pago ?: "", amount, null, loan.id.takeIf { it > 0 }, clienteNombre.ifBlank { null }, cedula, "Cuota"))
                            }
                        }
                    } else if (!cuotasJson.isNullOrEmpty() && cuotasJson != "[]") {
                        // Fallback para Semana
                        val cuotas: List<CuotaDto>? = try {
                            repository.gson.fromJson(cuotasJson, object : TypeToken<List<CuotaDto>>() {}.type)
                        } catch (e: Exception) { null }
                        cuotas?.forEach { c ->
                            var amount = ClientsRepository.parseMoneyForResults(c.monto_pagado)
                            val isPaid = (amount > 0) || c.estado.equals("pagado", true) || c.estado.equals("cancelado", true)
                            // The same rule as above: a paid cuota with no recorded amount falls
                            // back to the loan's cuota value.
                            if (amount == 0.0 && isPaid) amount = ClientsRepository.parseMoneyForResults(loan.valor_cuota)
                            if (isPaid && amount > 0 && ClientsRepository.isAfterLiquidada(liquidadaMillis, tzBogota, c.fecha_pago)) {
                                cobradoWeekValue += amount
                                cobradoWeek.add(HistoryEntry("Cuota ${c.numero_cuota}: $clienteNombre", c.fecha_pago ?: "", amount, null, loan.id.takeIf { it > 0 }, clienteNombre.ifBlank { null }, cedula, "Cuota"))
                            }
                        }
                    }

                    val abonosJson = loan.abonos_list_json
                    if (!abonosJson.isNullOrEmpty() && abonosJson != "[]") {
                        val abonos: List<AbonoDto>? = try {
                            repository.gson.fromJson(abonosJson, object : TypeToken<List<AbonoDto>>() {}.type)
                        } catch (e: Exception) { null }
                        abonos?.forEach { ab ->
                            val amount = ClientsRepository.parseMoneyForResults(ab.monto)
                            // Abonos count for today only when the amount is positive, the date is
                            // today and it is after the last liquidation.
                            if (amount > 0 && ClientsRepository.isDateToday(todayStr, tzBogota, ab.fecha_registro) && ClientsRepository.isAfterLiquidada(liquidadaMillis, tzBogota, ab.fecha_registro)) {
                                cobradoHoyValue += amount
                                cobradoHoy.add(HistoryEntry("Abono: $clienteNombre", "Hoy", amount, null, loan.id.takeIf { it > 0 }, clienteNombre.ifBlank { null }, cedula, "Abono"))
                                paidClientNames.add(clienteNombre)
                                ClientsRepository.addPaidClient(visitedClientKeys, paidClientKeys, loanIdToClienteKey[loan.id])
                            }
                            // For the week, each abono after the last liquidation is added with
                            // its parsed amount.
                            if (ClientsRepository.isAfterLiquidada(liquidadaMillis, tzBogota, ab.fecha_registro)) {
                                cobradoWeekValue += amount
                                cobradoWeek.add(HistoryEntry("Abono: $clienteNombre", ab.fecha_registro ?: "", amount, null, loan.id.takeIf { it > 0 }, clienteNombre.ifBlank { null }, cedula, "Abono"))
                            }
                        }
                    }
                }
            }

            // ── 4. Transacciones pendientes (pagos, abonos, visitas, préstamos, gastos)
            pendings.forEach { pending ->
                try {
                    // The pending timestamp is formatted with the Bogotá formatter, so "today"
                    // here matches todayStr. The week test compares the raw millis against Monday
                    // 00:00.
                    val pDate = sdf.format(Date(pending.timestamp))
                    val isToday = pDate == todayStr
                    val isThisWeek = pending.timestamp >= startOfWeekTimestamp
                    
                    // Every pending payload is parsed as a Gson map. Numbers come back as Number
                    // values, so the ids and amounts are read through Number and converted. Any
                    // parse or cast failure is caught per transaction and skips only that entry.
                    if (pending.type == "PAY_QUOTAS") {
                        val map: Map<String, Any> = repository.gson.fromJson(pending.payload, object : TypeToken<Map<String, Any>>() {}.type)
                        val loanId = (map["prestamo_id"] as? Number)?.toInt()
                        // A non-numeric element in cuotas_ids throws, and the catch at the end of
                        // the loop then skips this pending payment.
                        val cuotaIds: List<Int>? = (map["cuotas_ids"] as? List<*>)?.map { (it as Number).toInt() }
                        if (loanId != null && cuotaIds != null && cobroLoanIds.contains(loanId) && loanIdToDataMap.containsKey(loanId)) {
                            val montoCuota = loanIdToCuotaValue[loanId] ?: 0.0
                            // A pending payment is valued at the loan's cuota times the number of
                            // cuotas paid. For example, a cuota of 25000 with three ids gives
                            // 75000. A loan with no parsed cuota contributes 0.
                            val totalP = montoCuota * cuotaIds.size
                            val loanEntity = loanIdToDataMap[loanId]
                            val cName = loanNameMap[loanId] ?: "Cliente"
                            val cedulaP = loanEntity?.cedula
                            // The full pending amount is added to the cash adjustment whatever its
                            // date, while the today and week lists only get it when the timestamp
                            // falls in those periods.
                            totalCobradoPendingPayload += totalP
                            if (isToday) { cobradoHoyValue += totalP; cobradoHoy.add(HistoryEntry("Pago (Pendiente): $cName", "Hoy", totalP, null, loanId, cName.ifBlank{null}, cedulaP, "Cuota")); paidClientNames.add(cName); ClientsRepository.addPaidClient(visitedClientKeys, paidClientKeys, loanIdToClienteKey[loanId]) }
                            if (isThisWeek) { cobradoWeekValue += totalP; cobradoWeek.add(HistoryEntry("Pago (Pendiente): $cName", if (isToday) "Hoy" else pDate, totalP, null, loanId, cName.ifBlank{null}, cedulaP, "Cuota")) }
                        }
                    } else if (pending.type == "ADD_ABONO") {
                        val map: Map<String, Any> = repository.gson.fromJson(pending.payload, object : TypeToken<Map<String, Any>>() {}.type)
                        val loanId = (map["prestamo_id"] as? Number)?.toInt(); val monto = (map["monto"] as? Number)?.toDouble() ?: 0.0
                        val loanEntity = loanId?.let { loanIdToDataMap[it] }
                        val cName = loanId?.let { loanNameMap[it] } ?: "Cliente"
                        val cedulaA = loanEntity?.cedula
                        // Pending abonos count only for loans that belong to this cobro and exist
                        // locally. A missing monto counts as 0.0.
                        if (loanId != null && cobroLoanIds.contains(loanId) && loanIdToDataMap.containsKey(loanId)) {
                            totalCobradoPendingPayload += monto
                            if (isToday) { cobradoHoyValue += monto; cobradoHoy.add(HistoryEntry("Abono (Pendiente): $cName", "Hoy", monto, null, loanId, cName.ifBlank{null}, cedulaA, "Abono")); paidClientNames.add(cName); ClientsRepository.addPaidClient(visitedClientKeys, paidClientKeys, loanIdToClienteKey[loanId]) }
                            if (isThisWeek) { cobradoWeekValue += monto; cobradoWeek.add(HistoryEntry("Abono (Pendiente): $cName", if (isToday) "Hoy" else pDate, monto, null, loanId, cName.ifBlank{null}, cedulaA, "Abono")) }
                        }
                    } else if (pending.type == "RECORD_VISIT") {
                        val map: Map<String, Any> = repository.gson.fromJson(pending.payload, object : TypeToken<Map<String, Any>>() {}.type)
                        val cId = (map["cliente_id"] as? Number)?.toInt()
                        // Visits add only to the visited set and only when made today. The "ID:"
                        // key merges with payment keys that were built from cliente_id.
                        if (cId != null && isToday) { ClientsRepository.addVisitedClient(visitedClientKeys, "ID:$cId") }
                    } else if (pending.type == "ADD_LOAN") {
                        val map: Map<String, Any> = repository.gson.fromJson(pending.payload, object : TypeToken<Map<String, Any>>() {}.type)
                        val cobroIdFromPayload = (map["cobro_id"] as? Number)?.toInt() ?: 0
                        val valor = (map["valor"] as? Number)?.toDouble() ?: 0.0
                        val codigo = map["codigo_prestamo"] as? String
                        val nombre = map["nombre"] as? String; val apellido = map["apellido"] as? String; val cedula = map["cedula"] as? String
                        val fullName = listOf(nombre, apellido).filterNotNull().joinToString(" ").trim()
                        // Código informado pero sin préstamo local con ese código
                        val codigoSinPrestamoLocal = codigo != null && codigo.isNotBlank() && loans.none { it.codigo_prestamo == codigo }
                        var associatedLoanId: Int? = null
                        if (codigo != null && codigo.isNotBlank()) { associatedLoanId = loans.find { it.codigo_prestamo == codigo }?.id?.takeIf { it > 0 } }
                        // El préstamo ya figura en las ventas semanales del servidor
                        val isInServerVentas = associatedLoanId != null && finalDetalleSt?.det_ventas_semana?.any { it.prestamo_id == associatedLoanId } == true
                        val finalDisplayName = if (fullName.isBlank()) loanNameMap[associatedLoanId ?: -1] ?: "Cliente" else fullName
                        // The payload cobro id must match the selected cobro, or no cobro is
                        // selected. A missing cobro id reads as 0 and matches only when no cobro
                        // is selected.
                        if (cobroIdFromPayload == cobroId || cobroId == 0) {
                            // The entry passes a null display name when the name resolves to the
                            // placeholder "Cliente".
                            if (!codigoSinPrestamoLocal && !isInServerVentas) { totalVentasPendingPayload += valor; if (isToday) { ventasHoyValue += valor; ventasHoy.add(HistoryEntry("Préstamo (Pendiente)", "Hoy", valor, null, associatedLoanId, finalDisplayName.takeIf { it != "Cliente" }, cedula, "Préstamo")) }; if (isThisWeek) { ventasWeekValue += valor; ventasWeek.add(HistoryEntry("Préstamo (Pendiente)", if (isToday) "Hoy" else pDate, valor, null, associatedLoanId, finalDisplayName.takeIf { it != "Cliente" }, cedula, "Préstamo")) } }
                        }
                    } else if (pending.type == "ADD_EXPENSE") {
                        val map: Map<String, Any> = repository.gson.fromJson(pending.payload, object : TypeToken<Map<String, Any>>() {}.type)
                        val gastoCobroId = (map["cobro_id"] as? Number)?.toInt() ?: 0
                        val amount = (map["amount"] as? Number)?.toDouble() ?: 0.0
                        val description = map["description"] as? String ?: "Gasto (Pendiente)"
                        // The approval flag counts only when it is literally the boolean true.
                        val approval = map["awaiting_approval"] as? Boolean == true
                        val isSynced = pending.status == "SYNCED"
                        
                        // Verificar deduplicación usando serverGastoKeys
                        val isAlreadyInServer = if (isSynced && finalDetalleSt != null) {
                            val dLower = description.trim().lowercase()
                            val dDateKey = if (isToday) "hoy" else pDate
                            serverGastoKeys.contains("$dDateKey|$dLower|$amount")
                        } else false

                        // An entry is shown when the server does not already list it, and it is
                        // either still unsynced or synced with approval pending.
                        val shouldProcessInUI = !isAlreadyInServer && (!isSynced || (approval && isSynced))
                        
                        if (gastoCobroId == cobroId || cobroId == 0) {
                            val isApproved = approval && isSynced
                            // Gasto aprobado anterior a la última liquidación del servidor: se marca para borrarlo y no se muestra
                            if (isApproved && !isAlreadyInServer && liquidadaMillis > 0L) {
                                val savedAtMillis = ClientsRepository.parseServerDateToMillis(tzBogota, finalDetalleSt?.ultima_liquidada)
                                if (savedAtMillis != null && pending.timestamp <= savedAtMillis) {
                                    consumedPendingIds.add(pending.id)
                                    return@forEach
                                }
                            }

                            // Only unsynced expenses reduce the cash balance, because isApproved
                            // already requires the entry to be synced.
                            if (!isSynced && !isApproved) { totalPendingGastosFiltered += amount }
                            if (isToday && shouldProcessInUI) { 
                                gastosHoyValue += amount
                                // Pending expenses are put at the top of the list, ahead of the
                                // server entries.
                                gastosHoy.add(0, HistoryEntry(description, "Hoy", amount, "pendiente")) 
                            }
                            if (isThisWeek && shouldProcessInUI) { 
                                gastosWeekValue += amount
                                val displayTime = if (isToday) "Hoy" else pDate
                                gastosWeek.add(0, HistoryEntry(description, displayTime, amount, "pendiente")) 
                            }
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // ── ELIMINAR GASTOS YA APROBADOS POR EL SERVIDOR ──
            if (consumedPendingIds.isNotEmpty()) {
                // Deletion runs in a separate coroutine and is not awaited, so the result emitted
                // below already leaves these expenses out, whether or not the deletion has
                // finished.
                kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                    repository.deletePendingTransactions(consumedPendingIds.toList())
                }
            }

            // The order of the three items is fixed: collected, sales, then expenses, for today
            // and then for the week.
            val itemsHoy = listOf(ResultItem("Cobrado Hoy", cobradoHoyValue, cobradoHoy), ResultItem("Ventas Hoy", ventasHoyValue, ventasHoy), ResultItem("Gastos Hoy", gastosHoyValue, gastosHoy))
            val itemsWeek = listOf(ResultItem("Cobrado Semana", cobradoWeekValue, cobradoWeek), ResultItem("Ventas Semana", ventasWeekValue, ventasWeek), ResultItem("Gastos Semana", gastosWeekValue, gastosWeek))

            // The server estimate is used when it is given. Otherwise, for each loan of this cobro
            // that still owes more than one cent, one cuota is summed.
            val baseEstimadoServer = if (finalDetalleSt?.estimado_cobrar != null) {
                repository.parseMoneyGlobal(finalDetalleSt.estimado_cobrar)
            } else {
                var sum = 0.0
                loans.forEach { l ->
                    if (cobroLoanIds.contains(l.id)) {
                        val deuda = repository.parseMoneyGlobal(l.deuda)
                        // A missing cuota value is rebuilt from the principal plus interest,
                        // spread over the number of cuotas. For example, monto 100000 at 20% over
                        // 24 cuotas gives 120000 / 24 = 5000. With zero cuotas the whole 120000 is
                        // used.
                        if (deuda > 0.01) { var vCuota = repository.parseMoneyGlobal(l.valor_cuota); if (vCuota <= 0.0) { val montoBase = repository.parseMoneyGlobal(l.monto); val interesPorcentaje = l.interes?.replace(",", "")?.toDoubleOrNull() ?: 0.0; val ncuotas = l.cuotas ?: 0; val totalConInteres = montoBase * (1 + interesPorcentaje / 100.0); vCuota = if (ncuotas > 0) totalConInteres / ncuotas else totalConInteres }; sum += vCuota }
                    }
                }; sum
            }

            // Saldo del servidor o, si es 0, el guardado en Room
            val serverCajaVal = if (!finalDetalleSt?.caja_actual.isNullOrEmpty()) repository.parseMoneyGlobal(finalDetalleSt?.caja_actual) else 0.0
            // A parsed server balance of exactly 0.0 counts as absent, and the stored balance is
            // used instead.
            val baseCajaVal = if (serverCajaVal != 0.0) serverCajaVal else saldoCajaFromDb
            
            val ultimaLiquidada = finalDetalleSt?.ultima_liquidada
            // Without server detail the liquidated total is 0.0.
            val totalCobradoLiquidadaValue = finalDetalleSt?.let { repository.parseMoneyGlobal(it.total_cobrado_liquidada) } ?: 0.0
            
            // Pending collections raise the balance, while pending sales and unsynced expenses
            // lower it. For example, 500000 + 75000 − 200000 − 15000 = 360000.
            var netCaja = baseCajaVal + totalCobradoPendingPayload - totalVentasPendingPayload - totalPendingGastosFiltered
            
            // Evitar -0.0
            if (netCaja == -0.0) netCaja = 0.0

            // Both counts come from the key sets, so one client with several payments or a visit
            // plus a payment counts once.
            val clientesCount = visitedClientKeys.size
            // The server's client count takes priority. Otherwise the local count of clients with
            // active debt is used.
            val clientesTotal = finalDetalleSt?.clientes_total_count ?: countClientsWithDebt

            // The arguments are positional and must follow ResultsData's constructor order.
            // can_liquidate defaults to false when there is no plan status.
            ResultsData(
                itemsHoy,
                itemsWeek,
                netCaja,
                baseEstimadoServer,
                clientesCount,
                paidClientKeys.size,
                clientesTotal,
                ultimaLiquidada,
                totalCobradoLiquidadaValue,
                cobroName,
                planStatus?.can_liquidate ?: false,
                planStatus?.message,
                planStatus?.trial_ends_at,
                planStatus?.paid_until,
                currencySymbol,
                currencyCode
            )
        } catch (e: Exception) {
            e.printStackTrace()
            // The fallback result zeroes every figure and sets can_liquidate to false. It keeps
            // the plan message and dates and the currency, so the screen can still show them.
            ResultsData(
                emptyList(),
                emptyList(),
                0.0,
                0.0,
                0,
                0,
                0,
                null,
                0.0,
                null,
                false,
                planStatus?.message,
                planStatus?.trial_ends_at,
                planStatus?.paid_until,
                currencySymbol,
                currencyCode
            )
        }
        // The result is emitted on the caller's collector, so the flow receives exactly one value
        // per successful set of input casts.
        collector.emit(data)
    }
}
