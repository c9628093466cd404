/*
 * Stand-in for the app's PHP backend: every endpoint of data/remote/CobrosApi.kt (api/<name>.php) served
 * by the JDK's HTTP server on a loopback port, over an in-memory store that does the work (accounts,
 * cobro config, clients, loans and cuotas, payments, abonos, multas, visits, expenses, inyecciones,
 * detail totals, sync with ETag, photos). The plan (licence) check always refuses: no trial, not
 * paid, no liquidation. Business refusals are HTTP 200 with success false and error; a bad sid is 401.
 * Start it by hand: see README ("Stand-ins"); tests run it in their own JVM.
 *
 * Test API (all on BackendStub; the store's classes below have public fields):
 *   BackendStub.ensureStarted(): BackendStub   one per class loader, free loopback port (started again
 *                                              if stopped); sets System property cobros.api.url =
 *                                              http://127.0.0.1:<port>/
 *   stop() / start()                           server down, up again on the same port; port, baseUrl
 *   reset()                                    empties the store (sessions too)
 *   seedUser(nombre, email, password, pin = random 4 digits, moneda = "COP"): User, with one Cobro
 *   seedCobro(user, nombre): Cobro;  cobroOf(user): its first Cobro;  session(user): a valid sid
 *   seedClient(cobro, nombre, apellido = "", cedula = unique, negocio = "", telefono = "",
 *              direccion = "", lat = null, lng = null, codigoUnico = null): Client (cupo = the
 *              cobro's cupo_default)
 *   seedLoan(client, monto, interes = 20.0, cuotas = 10, frecuencia = "diario" | "semanal" |
 *            "quincenal" | "mensual", fechaInicio = today yyyy-MM-dd, codigo, detalle): Loan, its
 *            cuotas due every 1/7/15 days or month after fechaInicio, each (monto + interes %) / cuotas
 *   users, cobros, clients, loans, visits, gastos, inyecciones, locations, alerts: the store's lists;
 *   photos: name -> bytes; client(id), loan(id), loansOf(client); cobro.config (Config fields);
 *   loan.cuotas (pagada = paid by cuotas_pagar), loan.abonos, loan.multas, loan.paidDates() (per
 *   cuota its payment date or null, abonos filling cuotas in order; in the loan JSON such a cuota is
 *   "pagado" with monto_pagado 0), loan.deuda(), loan.estado();
 *   caja(cobro). Dates are America/Bogota, "yyyy-MM-dd HH:mm:ss".
 */
package stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID

private val ZONE = ZoneId.of("America/Bogota")
private val DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
fun today(): String = LocalDate.now(ZONE).toString()
fun nowText(): String = LocalDateTime.now(ZONE).format(DATETIME)
private fun nowSec() = System.currentTimeMillis() / 1000
/** Plain decimal text with a dot: 0 decimals when whole, else 2. */
fun money(d: Double): String = if (Math.abs(d - Math.round(d)) < 0.005) Math.round(d).toString() else String.format(java.util.Locale.US, "%.2f", d)

class User(val id: Int, var nombre: String, val usuario: String, val email: String, var password: String, val pin: String,
           var telefono: String? = null, var pais: String? = null, var moneda: String = "COP", var foto: String? = null)

class Config(
    var bloquear_fechas_ventas: Boolean = false, var cupo_default: Double = 1000000.0, var interes: Double = 20.0,
    var bloquear_interes: Int = 0, var usar_interes_mensual: Int = 0, var interes_mensual: Double = 0.0, var cuotas: Int = 24,
    var bloquear_cuotas: Int = 0, var cuotas_semanal: Int = 4,
    var frecuencias_permitidas: List<String> = listOf("diario", "semanal", "quincenal", "mensual")
)

class Cobro(val id: Int, val userId: Int, var nombre: String, val config: Config = Config(), var version: Int = 1)

class Client(val id: Int, val cobroId: Int, val codigoUnico: String?, var nombre: String, var apellido: String, var cedula: String,
             var negocio: String = "", var telefono: String = "", var direccion: String = "", var nombreFiador: String = "",
             var telefonoFiador: String = "", var lat: Double? = null, var lng: Double? = null, var cupo: Double = 0.0,
             val fotos: MutableMap<String, String> = mutableMapOf(), var updatedAt: Long = nowSec())

class Cuota(val id: Int, val numero: Int, val fecha: String, var pagada: Boolean = false, var fechaPago: String? = null)
class Abono(val id: Int, var monto: Double, var fecha: String)
class Multa(val id: Int, var monto: Double, var detalle: String, val fecha: String)

class Loan(val id: Int, val clientId: Int, val cobroId: Int, val codigo: String, val monto: Double, val interes: Double,
           val frecuencia: String, val fechaInicio: String, val detalle: String, val creado: String, val cuotas: List<Cuota>,
           val abonos: MutableList<Abono> = mutableListOf(), val multas: MutableList<Multa> = mutableListOf(), var updatedAt: Long = nowSec()) {
    val total get() = monto * (1 + interes / 100)
    val valorCuota get() = total / cuotas.size

    /** For each cuota, when it was paid: directly, or covered in order by the abonos' running sum; null = pending. */
    fun paidDates(): List<String?> {
        val sorted = abonos.sortedWith(compareBy({ it.fecha }, { it.id }))
        var credit = sorted.sumOf { it.monto }
        var used = 0.0
        var reached = 0.0
        var i = 0
        return cuotas.map { c ->
            when {
                c.pagada -> c.fechaPago
                credit >= valorCuota - 0.005 -> {
                    credit -= valorCuota; used += valorCuota
                    while (i < sorted.size && reached < used - 0.005) reached += sorted[i++].monto
                    sorted[maxOf(i - 1, 0)].fecha
                }
                else -> null
            }
        }
    }

    fun deuda() = (total + multas.sumOf { it.monto } - valorCuota * cuotas.count { it.pagada } - abonos.sumOf { it.monto }).coerceAtLeast(0.0)
    fun estado() = if (deuda() > 0.005) "activo" else "pagado"
}

class Visit(val clientId: Int, val motivo: String, val comentario: String, val lat: Double?, val lng: Double?, val fecha: String)
class Gasto(val id: Int, val cobroId: Int, val monto: Double, val descripcion: String, val uuid: String, val fecha: String, val comprobante: String?)
class Inyeccion(val id: Int, val cobroId: Int, val monto: Double, val detalle: String, val fecha: String)
/** A position the collector sent: type "GPS" for ubicacion_save_individual, the alert type for alert_save. */
class Ping(val userId: Int, val lat: Double?, val lng: Double?, val type: String, val fecha: String)

private class Refusal(val code: Int, message: String) : Exception(message)
private class Reply(val code: Int, val body: Any?, val headers: Map<String, String> = emptyMap())
private class Part(val name: String, val filename: String, val bytes: ByteArray)

/** One request: query, form, JSON and multipart text fields in one map; file parts apart. */
private class Req(val ex: HttpExchange) {
    val fields = mutableMapOf<String, String>()
    val files = mutableListOf<Part>()

    init {
        ex.requestURI.rawQuery?.let { parseForm(it) }
        val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        val body = ex.requestBody.readBytes()
        when {
            type.startsWith("application/x-www-form-urlencoded") -> parseForm(String(body, Charsets.UTF_8))
            type.startsWith("application/json") -> JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject.entrySet()
                .forEach { (k, v) -> if (v.isJsonPrimitive) fields[k] = v.asString }
            type.startsWith("multipart/") -> parseMultipart(body, type.substringAfter("boundary=").trim('"'))
        }
    }

    private fun parseForm(s: String) = s.split('&').filter { it.isNotEmpty() }.forEach {
        fields[URLDecoder.decode(it.substringBefore('='), "UTF-8")] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun parseMultipart(body: ByteArray, boundary: String) {
        val text = String(body, Charsets.ISO_8859_1) // one char per byte, so files come back intact
        for (chunk in text.split("--$boundary").drop(1)) {
            if (chunk.startsWith("--")) break
            val head = chunk.substringBefore("\r\n\r\n")
            val content = chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            val filename = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
            if (filename == null) fields[name] = String(content, Charsets.UTF_8) else files += Part(name, filename, content)
        }
    }

    fun s(name: String) = fields[name]?.trim()
    fun text(name: String) = s(name) ?: throw Refusal(200, "Falta el campo $name")
    fun d(name: String) = s(name)?.toDoubleOrNull()
    fun num(name: String) = d(name) ?: throw Refusal(200, "Valor inválido en $name")
    fun i(name: String) = s(name)?.toDoubleOrNull()?.toInt()
    fun int(name: String) = i(name) ?: throw Refusal(200, "Valor inválido en $name")
    val sid get() = s("sid") ?: ex.requestHeaders.getFirst("Cookie")?.split(';')?.map { it.trim() }
        ?.firstOrNull { it.startsWith("sid=") }?.substringAfter('=') ?: ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
}

class BackendStub(private var fixedPort: Int = 0) {
    private var server: HttpServer? = null
    private val gson = Gson()
    private var nextId = 1
    private val sessions = mutableMapOf<String, Int>()
    private val seenUuids = mutableSetOf<String>()
    val users = mutableListOf<User>()
    val cobros = mutableListOf<Cobro>()
    val clients = mutableListOf<Client>()
    val loans = mutableListOf<Loan>()
    val visits = mutableListOf<Visit>()
    val gastos = mutableListOf<Gasto>()
    val inyecciones = mutableListOf<Inyeccion>()
    val locations = mutableListOf<Ping>()
    val alerts = mutableListOf<Ping>()
    val photos = mutableMapOf<String, ByteArray>()

    val port get() = fixedPort
    val baseUrl get() = "http://127.0.0.1:$fixedPort/"

    companion object {
        private var shared: BackendStub? = null

        @JvmStatic @Synchronized
        fun ensureStarted(): BackendStub = (shared ?: BackendStub().also { shared = it }).apply { start() }

        /** Starts the stand-in on the port given (default 8080) and serves until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = BackendStub(args.firstOrNull()?.toInt() ?: 8080).apply { start() }
            println("Backend stand-in on ${stub.baseUrl}")
            Thread.currentThread().join()
        }
    }

    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", fixedPort), 0).apply {
            createContext("/") { handle(it) }
            start()
        }
        fixedPort = server!!.address.port
        System.setProperty("cobros.api.url", baseUrl)
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    @Synchronized
    fun reset() {
        listOf(users, cobros, clients, loans, visits, gastos, inyecciones, locations, alerts).forEach { it.clear() }
        photos.clear(); sessions.clear(); seenUuids.clear()
    }

    // ---- seeding and reading, for tests ----

    @Synchronized
    fun seedUser(nombre: String, email: String, password: String, pin: String = newPin(), moneda: String = "COP"): User {
        val base = email.substringBefore('@').lowercase().filter { it.isLetterOrDigit() }.ifEmpty { "usuario" }
        val usuario = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base$it" }.first { u -> users.none { it.usuario == u } }
        val user = User(nextId++, nombre, usuario, email.trim().lowercase(), password, pin, moneda = moneda)
        users += user
        seedCobro(user, "Cobro $nombre")
        return user
    }

    @Synchronized
    fun seedCobro(user: User, nombre: String) = Cobro(nextId++, user.id, nombre).also { cobros += it }

    fun cobroOf(user: User) = cobros.first { it.userId == user.id }

    @Synchronized
    fun session(user: User) = UUID.randomUUID().toString().replace("-", "").also { sessions[it] = user.id }

    @Synchronized
    fun seedClient(cobro: Cobro, nombre: String, apellido: String = "", cedula: String = "C${nextId}", negocio: String = "",
                   telefono: String = "", direccion: String = "", lat: Double? = null, lng: Double? = null, codigoUnico: String? = null) =
        Client(nextId++, cobro.id, codigoUnico, nombre, apellido, cedula, negocio, telefono, direccion, lat = lat, lng = lng,
            cupo = cobro.config.cupo_default).also { clients += it; cobro.version++ }

    @Synchronized
    fun seedLoan(client: Client, monto: Double, interes: Double = 20.0, cuotas: Int = 10, frecuencia: String = "diario",
                 fechaInicio: String = today(), codigo: String = "P${nextId}", detalle: String = ""): Loan {
        val start = LocalDate.parse(fechaInicio)
        val due = (1..cuotas).map { k ->
            when (frecuencia) {
                "semanal" -> start.plusWeeks(k.toLong()); "quincenal" -> start.plusDays(15L * k)
                "mensual" -> start.plusMonths(k.toLong()); else -> start.plusDays(k.toLong())
            }.toString()
        }
        val loan = Loan(nextId++, client.id, client.cobroId, codigo, monto, interes, frecuencia, fechaInicio, detalle, nowText(),
            due.mapIndexed { k, f -> Cuota(nextId++, k + 1, f) })
        loans += loan
        touch(loan)
        return loan
    }

    fun client(id: Int) = clients.firstOrNull { it.id == id }
    fun loan(id: Int) = loans.firstOrNull { it.id == id }
    fun loansOf(client: Client) = loans.filter { it.clientId == client.id }

    /** Cash of the cobro: inyecciones + collected (cuotas and abonos) - lent - expenses. */
    fun caja(cobro: Cobro): Double {
        val own = loans.filter { it.cobroId == cobro.id }
        return inyecciones.filter { it.cobroId == cobro.id }.sumOf { it.monto } - gastos.filter { it.cobroId == cobro.id }.sumOf { it.monto } +
            own.sumOf { l -> l.valorCuota * l.cuotas.count { it.pagada } + l.abonos.sumOf { it.monto } - l.monto }
    }

    // ---- HTTP ----

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val path = ex.requestURI.path
            if (path.startsWith("/fotos/")) {
                val bytes = synchronized(this) { photos[path.removePrefix("/fotos/")] }
                if (bytes == null) ex.sendResponseHeaders(404, -1) else {
                    ex.responseHeaders.add("Content-Type", if (path.endsWith(".png")) "image/png" else "image/jpeg")
                    ex.sendResponseHeaders(200, bytes.size.toLong()); ex.responseBody.write(bytes)
                }
                ex.close(); return
            }
            val req = Req(ex)
            synchronized(this) {
                try {
                    route(path.removePrefix("/").removePrefix("api/").removeSuffix(".php"), req)
                } catch (e: Refusal) {
                    Reply(e.code, mapOf("success" to false, "error" to e.message, "message" to e.message))
                }
            }
        } catch (e: Exception) {
            Reply(500, mapOf("success" to false, "error" to "Error interno: $e"))
        }
        reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        if (reply.body == null) ex.sendResponseHeaders(reply.code, -1) else {
            val bytes = gson.toJson(reply.body).toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(reply.code, bytes.size.toLong())
            ex.responseBody.write(bytes)
        }
        ex.close()
    }

    private fun ok(vararg pairs: Pair<String, Any?>) = Reply(200, linkedMapOf<String, Any?>("success" to true, "status" to "ok", *pairs))
    private fun fail(message: String): Nothing = throw Refusal(200, message)

    private fun route(name: String, r: Req): Reply = when (name) {
        "health" -> ok()
        "register_individual" -> register(r)
        "mobile_auth_individual" -> {
            val id = r.text("identifier").lowercase()
            val user = users.firstOrNull { it.email == id || it.usuario == id } ?: fail("Usuario o correo no registrado")
            if (user.password != r.s("password")) fail("Contraseña incorrecta")
            loginReply(user)
        }
        "mobile_auth" -> {
            val user = users.firstOrNull { it.pin == r.text("pin") } ?: fail("PIN incorrecto")
            if (r.s("password") != null && r.s("password") != user.password) fail("Contraseña incorrecta")
            loginReply(user)
        }
        else -> {
            val user = r.sid?.let { sessions[it] }?.let { id -> users.first { it.id == id } } ?: throw Refusal(401, "Sesión inválida o expirada")
            authed(name, r, user)
        }
    }

    private fun register(r: Req): Reply {
        val nombre = r.text("nombre"); val email = r.text("email").lowercase(); val password = r.text("password")
        if (nombre.isEmpty() || !email.contains('@')) fail("Revisa el nombre y el correo")
        if (password.length < 8) fail("La contraseña debe tener al menos 8 caracteres")
        if (users.any { it.email == email }) fail("Ese correo ya está registrado")
        val user = seedUser(nombre, email, password, moneda = r.s("moneda") ?: "COP").apply { telefono = r.s("telefono"); pais = r.s("pais") }
        val cobro = cobroOf(user)
        r.s("route_name")?.takeIf { it.isNotEmpty() }?.let { cobro.nombre = it }
        r.d("interes")?.let { cobro.config.interes = it }
        r.i("cuotas")?.let { cobro.config.cuotas = it }
        return ok("data" to mapOf("empresa_id" to user.id, "cobro_id" to cobro.id, "cobro_nombre" to cobro.nombre, "usuario" to user.usuario,
            "pin" to user.pin, "nombre" to user.nombre, "email" to user.email, "telefono" to user.telefono, "moneda" to user.moneda,
            "pais" to user.pais, "plan" to "individual"))
    }

    private fun newPin(): String = generateSequence { (1000..9999).random().toString() }.first { p -> users.none { it.pin == p } }

    private fun loginReply(user: User): Reply {
        val sid = session(user)
        return Reply(200, mapOf("success" to true, "sid" to sid, "user_name" to user.nombre,
            "cobros" to cobros.filter { it.userId == user.id }.map { mapOf("id" to it.id, "nombre_cobro" to it.nombre) }),
            mapOf("Set-Cookie" to "sid=$sid; Path=/"))
    }

    private fun cobro(u: User, id: Int?) = cobros.firstOrNull { it.userId == u.id && (id == null || it.id == id) } ?: fail("Cobro no encontrado")
    private fun owns(u: User, cobroId: Int) = cobros.any { it.id == cobroId && it.userId == u.id }
    private fun client(u: User, id: Int) = clients.firstOrNull { it.id == id && owns(u, it.cobroId) } ?: fail("Cliente no encontrado")
    private fun loan(u: User, id: Int) = loans.firstOrNull { it.id == id && owns(u, it.cobroId) } ?: fail("Préstamo no encontrado")
    private fun ownLoans(u: User) = loans.filter { owns(u, it.cobroId) }

    /** Marks a loan, its client and its cobro changed, for sync's since and ETag. */
    private fun touch(loan: Loan) {
        loan.updatedAt = nowSec()
        client(loan.clientId)?.updatedAt = nowSec()
        bump(loan.cobroId)
    }

    private fun bump(cobroId: Int) = cobros.filter { it.id == cobroId }.forEach { it.version++ }

    private fun authed(name: String, r: Req, u: User): Reply = when (name) {
        "sync_data_individual" -> {
            val c = cobro(u, r.i("cobro_id"))
            val etag = "\"${c.id}-${c.version}-${today()}\""
            val asked = r.ex.requestHeaders.getFirst("If-None-Match")
            if (!asked.isNullOrBlank() && asked.trim('"') == etag.trim('"')) Reply(304, null) else {
                val since = (r.s("since")?.toLongOrNull() ?: 0L).let { if (it > 1_000_000_000_000L) it / 1000 else it }
                val cl = clients.filter { it.cobroId == c.id && it.updatedAt >= since }
                val user = users.first { it.id == c.userId }
                Reply(200, linkedMapOf("success" to true, "timestamp" to nowSec(), "count" to cl.size, "clientes" to cl.map { clientJson(it) },
                    "loans" to loans.filter { it.cobroId == c.id && it.updatedAt >= since }.map { loanJson(it) },
                    "caja_actual" to money(caja(c)), "moneda_simbolo" to symbol(user.moneda), "moneda_nombre" to user.moneda,
                    "config" to c.config, "deleted_loans" to emptyList<Int>(), "deleted_clients" to emptyList<Int>()), mapOf("ETag" to etag))
            }
        }
        "cliente_get_cupo" -> {
            val c = client(u, r.int("id"))
            val deuda = loans.filter { it.clientId == c.id }.sumOf { it.deuda() }
            ok("cupo_limite" to c.cupo, "disponible" to (c.cupo - deuda).coerceAtLeast(0.0))
        }
        "cliente_cuentas_api" -> {
            val c = client(u, r.int("cliente_id"))
            val activos = loans.filter { it.clientId == c.id && it.estado() == "activo" }.map {
                mapOf("id" to it.id, "codigo_prestamo" to it.codigo, "fecha" to it.fechaInicio, "monto" to money(it.monto),
                    "saldo" to money(it.deuda()), "estado" to it.estado())
            }
            ok("activos" to activos, "cupo_limite" to c.cupo, "config_cobro" to cobro(u, c.cobroId).config)
        }
        "cobro_detalle" -> ok("data" to detalle(cobro(u, r.int("id"))))
        "individual_plan_status" -> {
            val c = cobro(u, r.i("cobro_id"))
            ok("cobro_id" to c.id, "cobro_nombre" to c.nombre, "can_liquidate" to false, "is_trial_active" to false, "is_paid_active" to false,
                "days_left" to 0, "message" to "Plan inactivo: activa tu suscripción para liquidar")
        }
        "liquidaciones_generar_individual" -> { cobro(u, r.int("cobro_id")); fail("Plan inactivo: no puedes liquidar sin una suscripción activa") }
        "cuotas_pagar" -> {
            var paid = 0
            for (p in payloads(r.text("payload"))) {
                if (!fresh(p)) continue
                val loan = loan(u, p.num("prestamo_id", "id_prestamo")?.toInt() ?: fail("Falta prestamo_id"))
                val ids = (p.get("cuotas_ids") ?: p.get("cuotas") ?: p.get("ids"))?.let { e ->
                    if (e.isJsonArray) e.asJsonArray.map { it.asDouble.toInt() } else e.asString.split(',').mapNotNull { it.trim().toIntOrNull() }
                } ?: fail("Faltan cuotas_ids")
                val dates = loan.paidDates()
                val chosen = loan.cuotas.filterIndexed { k, c -> c.id in ids && dates[k] == null }
                if (ids.any { id -> loan.cuotas.none { it.id == id } }) fail("Cuota no encontrada")
                if (chosen.size * loan.valorCuota > loan.deuda() + 0.01) fail("El pago excede la deuda")
                chosen.forEach { it.pagada = true; it.fechaPago = nowText() }
                paid += chosen.size
                touch(loan)
            }
            ok("msg" to "$paid cuota(s) pagada(s)")
        }
        "abono_agregar" -> {
            var last: Abono? = null
            for (p in payloads(r.text("payload"))) {
                if (!fresh(p)) continue
                val loan = loan(u, p.num("prestamo_id", "id_prestamo")?.toInt() ?: fail("Falta prestamo_id"))
                val monto = p.num("monto") ?: fail("Falta monto")
                if (monto <= 0) fail("El abono debe ser mayor que cero")
                if (monto > loan.deuda() + 0.01) fail("El abono supera la deuda")
                last = Abono(nextId++, monto, nowText()).also { loan.abonos += it }
                touch(loan)
            }
            ok("id" to last?.id, "msg" to "Abono registrado")
        }
        "clientes_save" -> {
            val c = cobro(u, r.int("cobro_id"))
            val codigo = r.s("codigo_unico")?.takeIf { it.isNotEmpty() }
            val existing = codigo?.let { k -> clients.firstOrNull { it.cobroId == c.id && it.codigoUnico == k } }
            val client = existing ?: run {
                val cedula = r.text("cedula")
                if (r.text("nombre").isEmpty() || cedula.isEmpty()) fail("Nombre y cédula son obligatorios")
                if (clients.any { it.cobroId == c.id && it.cedula == cedula }) fail("Ya existe un cliente con la cédula $cedula")
                seedClient(c, r.text("nombre"), r.s("apellido") ?: "", cedula, r.s("negocio") ?: "", r.s("telefono") ?: "",
                    r.s("direccion") ?: "", r.d("lat"), r.d("lng"), codigo).apply {
                    nombreFiador = r.s("nombre_fiador") ?: ""; telefonoFiador = r.s("telefono_fiador") ?: ""
                }
            }
            ok("id" to client.id, "codigo_unico" to client.codigoUnico, "cupo" to client.cupo, "msg" to "Cliente guardado")
        }
        "clientes_update_individual" -> {
            val c = client(u, r.int("id"))
            r.i("cobro_id")?.let { if (it != c.cobroId) fail("El cliente no pertenece a ese cobro") }
            c.nombre = r.text("nombre"); c.apellido = r.s("apellido") ?: ""; c.cedula = r.s("cedula")?.ifEmpty { null } ?: c.cedula
            c.negocio = r.s("negocio") ?: ""; c.telefono = r.s("telefono") ?: ""; c.direccion = r.s("direccion") ?: ""
            c.nombreFiador = r.s("nombre_fiador") ?: ""; c.telefonoFiador = r.s("telefono_fiador") ?: ""
            r.d("lat")?.let { c.lat = it }; r.d("lng")?.let { c.lng = it }
            c.updatedAt = nowSec(); loans.filter { it.clientId == c.id }.forEach { touch(it) }; bump(c.cobroId)
            ok("id" to c.id, "message" to "Cliente actualizado", "msg" to "Cliente actualizado")
        }
        "prestamos_save" -> {
            val c = client(u, r.int("cliente_id"))
            if (r.int("cobro_id") != c.cobroId) fail("El cliente no pertenece a ese cobro")
            val codigo = r.text("codigo_prestamo")
            val loan = loans.firstOrNull { it.cobroId == c.cobroId && it.codigo == codigo } ?: run {
                val monto = r.num("monto"); val interes = r.num("interes"); val n = r.int("cuotas")
                val frecuencia = r.text("frecuencia").lowercase()
                if (monto <= 0 || n <= 0 || interes < 0) fail("Monto, interés y cuotas deben ser positivos")
                if (frecuencia !in listOf("diario", "semanal", "quincenal", "mensual")) fail("Frecuencia no válida: $frecuencia")
                val fecha = r.s("fecha_inicio")?.take(10)?.takeIf { runCatching { LocalDate.parse(it) }.isSuccess } ?: fail("Fecha de inicio no válida")
                if (monto > c.cupo - loans.filter { it.clientId == c.id }.sumOf { it.deuda() } + 0.01) fail("El valor excede el cupo disponible")
                seedLoan(c, monto, interes, n, frecuencia, fecha, codigo, r.s("detalle") ?: "")
            }
            ok("id" to loan.id, "codigo_unico" to loan.codigo, "msg" to "Préstamo guardado")
        }
        "prestamo_detalle" -> ok("data" to loanJson(loan(u, r.int("prestamo_id"))))
        "multas_save" -> {
            val loan = loan(u, r.int("prestamo_id"))
            val monto = r.num("monto")
            if (monto <= 0) fail("La multa debe ser mayor que cero")
            val multa = Multa(nextId++, monto, r.s("detalle") ?: "", today()).also { loan.multas += it }
            touch(loan)
            ok("id" to multa.id, "msg" to "Multa registrada")
        }
        "abonos_action_individual" -> {
            val id = r.int("id")
            val loan = ownLoans(u).firstOrNull { l -> l.abonos.any { it.id == id } } ?: fail("Abono no encontrado")
            val abono = loan.abonos.first { it.id == id }
            when (r.text("action")) {
                "edit_abono" -> {
                    r.d("monto")?.let { if (it <= 0) fail("El abono debe ser mayor que cero"); abono.monto = it }
                    r.s("fecha")?.takeIf { it.length >= 10 }?.let { abono.fecha = if (it.length == 10) it + abono.fecha.drop(10) else it }
                }
                "delete_abono" -> loan.abonos.remove(abono)
                else -> fail("Acción no válida")
            }
            touch(loan)
            ok("message" to "Abono actualizado", "saldo_actual" to loan.deuda())
        }
        "multas_action_individual" -> {
            val id = r.int("id")
            val loan = ownLoans(u).firstOrNull { l -> l.multas.any { it.id == id } } ?: fail("Multa no encontrada")
            val multa = loan.multas.first { it.id == id }
            when (r.text("action")) {
                "edit_multa" -> {
                    r.d("monto")?.let { if (it <= 0) fail("La multa debe ser mayor que cero"); multa.monto = it }
                    r.s("detalle")?.let { multa.detalle = it }
                }
                "delete_multa" -> loan.multas.remove(multa)
                else -> fail("Acción no válida")
            }
            touch(loan)
            ok("message" to "Multa actualizada", "saldo_actual" to loan.deuda())
        }
        "prestamo_acciones_individual" -> {
            val loan = loan(u, r.int("prestamo_id"))
            if (r.text("action") != "delete_cuota") fail("Acción no válida")
            val dates = loan.paidDates()
            val k = dates.indexOfLast { it != null }
            if (k < 0) fail("No hay cuotas pagadas")
            val cuota = loan.cuotas[k]
            if (cuota.pagada) { cuota.pagada = false; cuota.fechaPago = null } else {
                var left = loan.valorCuota // covered by abonos: take its value back from the newest ones
                for (a in loan.abonos.sortedWith(compareBy({ it.fecha }, { it.id })).reversed()) {
                    if (left <= 0.005) break
                    val take = minOf(a.monto, left); a.monto -= take; left -= take
                }
                loan.abonos.removeAll { it.monto <= 0.005 }
            }
            touch(loan)
            ok("message" to "Cuota ${cuota.numero} revertida", "saldo_actual" to loan.deuda())
        }
        "novedad_guardar" -> {
            val c = client(u, r.int("cliente_id"))
            visits += Visit(c.id, r.text("motivo"), r.s("comentario") ?: "", r.d("lat"), r.d("lng"), nowText())
            c.updatedAt = nowSec(); bump(c.cobroId)
            ok("msg" to "Visita registrada")
        }
        "ubicacion_save_individual" -> { locations += Ping(u.id, r.num("lat"), r.num("lng"), "GPS", nowText()); ok() }
        "alert_save" -> { alerts += Ping(u.id, r.d("lat"), r.d("lng"), r.s("type") ?: "PANIC", nowText()); ok("msg" to "Alerta enviada") }
        "gastos_save_individual" -> {
            val c = cobro(u, r.int("cobro_id"))
            val uuid = r.s("uuid") ?: ""
            val gasto = gastos.firstOrNull { uuid.isNotEmpty() && it.uuid == uuid } ?: run {
                val monto = r.num("monto")
                if (monto <= 0) fail("El gasto debe ser mayor que cero")
                Gasto(nextId++, c.id, monto, r.text("descripcion"), uuid, nowText(), r.files.firstOrNull()?.let { store(r, "gasto", it) })
                    .also { gastos += it; bump(c.id) }
            }
            ok("id" to gasto.id, "msg" to "Gasto registrado")
        }
        "usuario_foto_subir" -> {
            u.foto = store(r, "usuario_${u.id}", r.files.firstOrNull() ?: fail("Falta la foto"))
            ok("foto" to u.foto, "url" to u.foto, "msg" to "Foto actualizada", "pending_approval" to false)
        }
        "cliente_foto_subir_individual" -> {
            val c = client(u, r.int("cliente_id"))
            val tipo = r.s("tipo")?.ifEmpty { null } ?: "perfil"
            if (tipo !in listOf("perfil", "cedula", "cara", "casa")) fail("Tipo de foto no válido")
            val url = store(r, "cliente_${c.id}_$tipo", r.files.firstOrNull() ?: fail("Falta la foto"))
            c.fotos[tipo] = url; c.updatedAt = nowSec(); bump(c.cobroId)
            ok("foto" to url, "url" to url, "tipo" to tipo, "msg" to "Foto guardada", "pending_approval" to false)
        }
        "liquidaciones_inyecciones_individual" -> {
            val c = cobro(u, r.int("cobro_id"))
            val message = when (r.s("action") ?: "list") {
                "list" -> null
                "add" -> {
                    val monto = r.num("monto")
                    if (monto <= 0) fail("La inyección debe ser mayor que cero")
                    inyecciones += Inyeccion(nextId++, c.id, monto, r.s("detalle") ?: "", nowText()); "Inyección agregada"
                }
                "delete" -> {
                    val id = r.int("id")
                    if (!inyecciones.removeIf { it.id == id && it.cobroId == c.id }) fail("Inyección no encontrada"); "Inyección eliminada"
                }
                else -> fail("Acción no válida")
            }
            if (message != null) bump(c.id)
            val own = inyecciones.filter { it.cobroId == c.id }
            ok("data" to own.map { mapOf("id" to it.id, "fecha" to it.fecha, "detalle" to it.detalle, "monto" to money(it.monto)) },
                "total" to own.sumOf { it.monto }, "message" to message)
        }
        "save_cobro_config_individual" -> {
            val c = cobro(u, r.int("cobro_id"))
            val cupo = r.num("cupo_default"); val interes = r.num("interes"); val cuotas = r.int("cuotas")
            if (cupo < 0 || interes < 0 || cuotas <= 0) fail("Valores de configuración no válidos")
            c.config.apply {
                cupo_default = cupo; this.interes = interes; this.cuotas = cuotas
                usar_interes_mensual = r.i("usar_interes_mensual") ?: 0; interes_mensual = r.d("interes_mensual") ?: 0.0
                cuotas_semanal = r.i("cuotas_semanal") ?: 0
                r.s("frecuencias_permitidas")?.let { s -> frecuencias_permitidas = s.split(',').map { it.trim(' ', '[', ']', '"') }.filter { it.isNotEmpty() } }
            }
            if ((r.i("aplicar_cupo_clientes") ?: 1) == 1) clients.filter { it.cobroId == c.id }.forEach { it.cupo = cupo; it.updatedAt = nowSec() }
            bump(c.id)
            ok("msg" to "Configuración guardada")
        }
        else -> throw Refusal(404, "No existe api/$name.php")
    }

    /** payload: a JSON object or array of objects, also accepted Base64-encoded. */
    private fun payloads(s: String): List<JsonObject> {
        val el = listOf({ JsonParser.parseString(s) }, { JsonParser.parseString(String(Base64.getDecoder().decode(s))) })
            .firstNotNullOfOrNull { f -> runCatching(f).getOrNull()?.takeIf { it.isJsonObject || it.isJsonArray } } ?: fail("Payload no válido")
        return if (el.isJsonArray) el.asJsonArray.map { it.asJsonObject } else listOf(el.asJsonObject)
    }

    private fun JsonObject.num(vararg keys: String) = keys.firstNotNullOfOrNull { k -> get(k)?.takeIf { !it.isJsonNull }?.asString?.toDoubleOrNull() }

    /** False for a payload whose uuid was seen already (a replay of the offline queue). */
    private fun fresh(p: JsonObject) = (p.get("uuid") ?: p.get("codigo"))?.asString?.let { seenUuids.add(it) } ?: true

    private fun store(r: Req, prefix: String, part: Part): String {
        val name = "${prefix}_${nextId++}." + part.filename.substringAfterLast('.', "jpg").lowercase().ifEmpty { "jpg" }
        photos[name] = part.bytes
        return "http://${r.ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"}/fotos/$name"
    }

    private fun symbol(code: String) = when (code.uppercase()) { "BRL" -> "R$"; "EUR" -> "€"; "PEN" -> "S/"; "GTQ" -> "Q"; else -> "$" }

    private fun clientJson(c: Client): Map<String, Any?> {
        val own = loans.filter { it.clientId == c.id }
        val active = own.filter { it.estado() == "activo" }
        val today = today()
        val dues = active.mapNotNull { l ->
            val dates = l.paidDates()
            l.cuotas.indices.firstOrNull { dates[it] == null }?.let { k -> l to l.cuotas[k] }
        }
        val paidToday = own.any { l -> l.paidDates().any { it?.startsWith(today) == true } || l.abonos.any { it.fecha.startsWith(today) } }
        return linkedMapOf("id" to c.id, "cobro_id" to c.cobroId, "nombre" to c.nombre, "apellido" to c.apellido, "cedula" to c.cedula,
            "negocio" to c.negocio, "telefono" to c.telefono, "direccion" to c.direccion, "nombre_fiador" to c.nombreFiador,
            "telefono_fiador" to c.telefonoFiador, "lat" to c.lat, "lng" to c.lng, "codigo_unico" to c.codigoUnico,
            "nombre_cobro" to cobros.firstOrNull { it.id == c.cobroId }?.nombre, "estado" to "activo",
            "saldo_deudor" to active.sumOf { it.deuda() }, "has_active_loan" to active.isNotEmpty(), "ha_pagado_hoy" to paidToday,
            "cobros_hoy" to dues.filter { it.second.fecha <= today }.map { (l, q) ->
                mapOf("id" to q.id, "numero_cuota" to q.numero, "fecha" to q.fecha, "valor" to money(l.valorCuota), "estado" to "pendiente")
            },
            "atraso_count" to active.sumOf { l -> val d = l.paidDates(); l.cuotas.indices.count { d[it] == null && l.cuotas[it].fecha < today } },
            "foto_cedula_url" to c.fotos["cedula"], "foto_cara_url" to c.fotos["cara"], "foto_casa_url" to c.fotos["casa"])
    }

    private fun loanJson(l: Loan): Map<String, Any?> {
        val c = client(l.clientId)!!
        val dates = l.paidDates()
        val firstDue = l.cuotas.indices.firstOrNull { dates[it] == null }?.let { LocalDate.parse(l.cuotas[it].fecha) }
        val atraso = firstDue?.let { ChronoUnit.DAYS.between(it, LocalDate.now(ZONE)).coerceAtLeast(0) } ?: 0
        return linkedMapOf("id" to l.id, "cliente_id" to l.clientId, "cobro_id" to l.cobroId,
            "empresa_id" to cobros.firstOrNull { it.id == l.cobroId }?.userId, "estado" to l.estado(), "codigo_prestamo" to l.codigo,
            "cedula" to c.cedula, "cliente" to "${c.nombre} ${c.apellido}".trim(), "negocio" to c.negocio, "telefono" to c.telefono,
            "direccion" to c.direccion, "fecha_prestamo" to l.fechaInicio, "fecha_terminar" to l.cuotas.last().fecha, "monto" to money(l.monto),
            "cuotas" to l.cuotas.size, "interes" to money(l.interes), "valor_cuota" to money(l.valorCuota),
            "abonos" to money(l.abonos.sumOf { it.monto }), "deuda" to money(l.deuda()), "dias_atraso" to atraso,
            "lat" to c.lat, "lng" to c.lng,
            "cuotas_list" to l.cuotas.mapIndexed { k, q ->
                mapOf("id" to q.id, "numero_cuota" to q.numero, "fecha" to q.fecha, "valor" to money(l.valorCuota),
                    "estado" to if (dates[k] != null) "pagado" else "pendiente", "fecha_pago" to dates[k],
                    "monto_pagado" to money(if (q.pagada) l.valorCuota else 0.0))
            },
            "abonos_list" to l.abonos.map { mapOf("id" to it.id, "monto" to money(it.monto), "fecha_registro" to it.fecha) },
            "multas_list" to l.multas.map { mapOf("id" to it.id, "monto" to money(it.monto), "detalle" to it.detalle, "fecha" to it.fecha) },
            "total_multas" to money(l.multas.sumOf { it.monto }), "updated_at" to l.updatedAt)
    }

    /** cobro_detalle: the day's and the week's (from Monday) collections, loans and expenses, with totals. */
    private fun detalle(c: Cobro): Map<String, Any?> {
        val own = loans.filter { it.cobroId == c.id }
        fun item(l: Loan?, monto: Double, fecha: String, tipo: String, descripcion: String, estado: String? = null): Map<String, Any?> {
            val cl = l?.let { client(it.clientId) }
            return mapOf("nombre" to cl?.nombre, "apellido" to cl?.apellido, "cedula" to cl?.cedula, "monto" to money(monto),
                "hora" to fecha.drop(11).take(5), "fecha_full" to fecha, "descripcion" to descripcion, "tipo" to tipo,
                "prestamo_id" to l?.id, "estado" to estado)
        }
        val cobrado = own.flatMap { l ->
            l.cuotas.filter { it.pagada }.map { item(l, l.valorCuota, it.fechaPago!!, "Cuota", "Cuota ${it.numero}") } +
                l.abonos.map { item(l, it.monto, it.fecha, "Abono", "Abono") }
        }
        val ventas = own.map { item(it, it.monto, it.creado, "Préstamo", "Préstamo") }
        val gastosC = gastos.filter { it.cobroId == c.id }.map { item(null, it.monto, it.fecha, "Gasto", it.descripcion, "aprobado") }
        val today = today()
        val monday = LocalDate.now(ZONE).with(DayOfWeek.MONDAY).toString()
        fun List<Map<String, Any?>>.from(day: String) = filter { (it["fecha_full"] as String) >= day }.sortedBy { it["fecha_full"] as String }
        return linkedMapOf("det_cobrado_hoy" to cobrado.from(today), "det_ventas_hoy" to ventas.from(today), "det_gastos_hoy" to gastosC.from(today),
            "det_cobrado_semana" to cobrado.from(monday), "det_ventas_semana" to ventas.from(monday), "det_gastos_semana" to gastosC.from(monday),
            "estimado_cobrar" to money(own.filter { it.estado() == "activo" }.sumOf { it.valorCuota }), "caja_actual" to money(caja(c)),
            "total_cobrado_liquidada" to money(own.sumOf { l -> l.valorCuota * l.cuotas.count { it.pagada } + l.abonos.sumOf { it.monto } }),
            "clientes_total_count" to clients.count { it.cobroId == c.id })
    }
}
