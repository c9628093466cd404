package com.lorsario.cobrosnative1.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// The app's one preferences DataStore, shared by every TokenStore.
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "cobros_prefs")

// View Model and other components can later call tokenStore.saveSid, tokenStore.getSid
class TokenStore(private val context: Context) {
    internal val dataStore get() = context.dataStore

    /**
     * Built on first use, so Keystore errors surface inside each caller's try block. If building
     * throws, Kotlin's lazy caches nothing and the next access tries again.
     */
    private val securePrefs by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // Pref names use AES256_SIV, which is deterministic, so the same name always maps to the
        // same stored entry and lookups by name work. Values use AES256_GCM.
        EncryptedSharedPreferences.create(
            context,
            "secure_auth",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    companion object {
        private val KEY_SID = stringPreferencesKey("sid")
        // El PIN se guarda en EncryptedSharedPreferences; esta clave de DataStore solo se lee para migrar copias antiguas
        private val KEY_PIN = stringPreferencesKey("pin")
        private val KEY_LAST_CAJA = stringPreferencesKey("last_caja")
        private val KEY_COBRO_ID = stringPreferencesKey("cobro_id")
        private val KEY_COBRO_NOMBRE = stringPreferencesKey("cobro_nombre")
        private val KEY_ULTIMA_LIQUIDADA = stringPreferencesKey("ultima_liquidada")
        private val KEY_COBRO_DETALLE = stringPreferencesKey("cobro_detalle")
        private val KEY_COBRO_DETALLE_TIMESTAMP = longPreferencesKey("cobro_detalle_timestamp")
        private val KEY_COBRO_BLOQUEAR_FECHAS = booleanPreferencesKey("cobro_bloquear_fechas_ventas")
        private val KEY_COBRO_CUPO_DEFAULT = doublePreferencesKey("cobro_cupo_default")
        // Datos de referencia del Cobro para caso "Ventas"
        private val KEY_COBRO_INTERES = doublePreferencesKey("cobro_interes")
        private val KEY_COBRO_BLOQUEAR_INTERES = intPreferencesKey("cobro_bloquear_interes")
        private val KEY_COBRO_USAR_INTERES_MENSUAL = intPreferencesKey("cobro_usar_interes_mensual")
        private val KEY_COBRO_INTERES_MENSUAL = doublePreferencesKey("cobro_interes_mensual")
        private val KEY_COBRO_CUOTAS = intPreferencesKey("cobro_cuotas")
        private val KEY_COBRO_BLOQUEAR_CUOTAS = intPreferencesKey("cobro_bloquear_cuotas")
        private val KEY_COBRO_CUOTAS_SEMANAL = intPreferencesKey("cobro_cuotas_semanal")
        private val KEY_COBRO_FRECUENCIAS_PERMITIDAS = stringPreferencesKey("cobro_frecuencias_permitidas")
        private val KEY_USER_NAME = stringPreferencesKey("user_name")
        private val KEY_CURRENCY_SYMBOL = stringPreferencesKey("currency_symbol")
        private val KEY_CURRENCY_CODE = stringPreferencesKey("currency_code")

        private val KEY_LAST_SYNC = longPreferencesKey("last_sync_timestamp")
        private val KEY_ETAG = stringPreferencesKey("etag_sync_data")
        private val KEY_LAST_PASSWORD_AUTH = longPreferencesKey("last_password_auth")
        private val KEY_CACHED_PASSWORD = stringPreferencesKey("cached_password")
        private val KEY_MANUAL_ROUTE_ORDER = stringPreferencesKey("manual_route_order")
        // Timeout de bloqueo configurable (default 5 minutos)
        private val KEY_LOCK_TIMEOUT_MINUTES = longPreferencesKey("lock_timeout_minutes")

        // The names the data/*.kt fragments read these keys by.
        internal val keyPin get() = KEY_PIN
        internal val keyLastCaja get() = KEY_LAST_CAJA
        internal val keyCobroId get() = KEY_COBRO_ID
        internal val keyCobroNombre get() = KEY_COBRO_NOMBRE
        internal val keyUltimaLiquidada get() = KEY_ULTIMA_LIQUIDADA
        internal val keyCobroDetalle get() = KEY_COBRO_DETALLE
        internal val keyCobroDetalleTimestamp get() = KEY_COBRO_DETALLE_TIMESTAMP
        internal val keyCobroBloquearFechas get() = KEY_COBRO_BLOQUEAR_FECHAS
        internal val keyCobroCupoDefault get() = KEY_COBRO_CUPO_DEFAULT
        internal val keyCobroInteres get() = KEY_COBRO_INTERES
        internal val keyCobroBloquearInteres get() = KEY_COBRO_BLOQUEAR_INTERES
        internal val keyCobroUsarInteresMensual get() = KEY_COBRO_USAR_INTERES_MENSUAL
        internal val keyCobroInteresMensual get() = KEY_COBRO_INTERES_MENSUAL
        internal val keyCobroCuotas get() = KEY_COBRO_CUOTAS
        internal val keyCobroBloquearCuotas get() = KEY_COBRO_BLOQUEAR_CUOTAS
        internal val keyCobroCuotasSemanal get() = KEY_COBRO_CUOTAS_SEMANAL
        internal val keyCobroFrecuenciasPermitidas get() = KEY_COBRO_FRECUENCIAS_PERMITIDAS
        internal val keyCurrencySymbol get() = KEY_CURRENCY_SYMBOL
        internal val keyLastSync get() = KEY_LAST_SYNC
        internal val keyETag get() = KEY_ETAG
        internal val keyLastPasswordAuth get() = KEY_LAST_PASSWORD_AUTH
        internal val keyCachedPassword get() = KEY_CACHED_PASSWORD
        internal val keyLockTimeoutMinutes get() = KEY_LOCK_TIMEOUT_MINUTES
    }

    // Cache keys por cobro para evitar contaminación de datos entre cobros
    internal fun keyLastSyncForCobro(cobroId: Int) = longPreferencesKey("last_sync_timestamp_cobro_$cobroId")
    /**
     * For example, cobroId 7 gives "etag_sync_data_cobro_7".
     */
    internal fun keyETagForCobro(cobroId: Int) = stringPreferencesKey("etag_sync_data_cobro_$cobroId")

    /**
     * The timestamp is written first, so it is updated even when the password can't be stored.
     */
    suspend fun savePasswordAuth(password: String) {
        val now = System.currentTimeMillis()
        // Guardar timestamp en DataStore (menos sensible)
        context.dataStore.edit { it[KEY_LAST_PASSWORD_AUTH] = now }
        // Encriptar la contraseña usando EncryptedSharedPreferences
        try {
            // apply() writes to disk asynchronously, so an exception here comes from building
            // securePrefs or from encryption, not from the write.
            securePrefs.edit().putString("cached_password", password).apply()
        } catch (e: Exception) {
            // Si Keystore falla, la contraseña no se guarda: nunca va en claro a DataStore
        }
    }

    suspend fun getLastPasswordAuthTime(): Long {
        // Returns 0 if no password auth has been recorded.
        return context.dataStore.data.map { it[KEY_LAST_PASSWORD_AUTH] ?: 0L }.first()
    }

    /**
     * Returns the secure value when it is non-empty. Otherwise it returns the DataStore value,
     * moving it into securePrefs and removing it from DataStore if that succeeds. It returns null
     * when neither store has a value.
     */
    suspend fun getCachedPassword(): String? {
        // Intentar desde EncryptedSharedPreferences primero
        try {
            val securePassword = securePrefs.getString("cached_password", null)
            // A stored empty string counts as absent and falls through to DataStore.
            if (!securePassword.isNullOrEmpty()) return securePassword
        } catch (e: Exception) {
            // Ignorar y continuar al fallback
        }
        
        // Fallback: verificar si hay algo en DataStore temporalmente
        val fallbackPassword = context.dataStore.data.map { it[KEY_CACHED_PASSWORD] }.first()
        if (!fallbackPassword.isNullOrEmpty()) {
            // Migrar a EncryptedSharedPreferences de inmediato
            try {
                securePrefs.edit().putString("cached_password", fallbackPassword).apply()
                // Borrar de DataStore una vez migrado exitosamente
                context.dataStore.edit { it.remove(KEY_CACHED_PASSWORD) }
            } catch (e: Exception) {
                // Si falla la migración, lo seguimos manteniendo en DataStore para no perder datos
            }
            return fallbackPassword
        }
        
        return fallbackPassword
    }

    suspend fun clearCachedPassword() {
        try {
            // Kept separate from the DataStore removal below, so that removal still runs if
            // securePrefs cannot be built.
            securePrefs.edit().remove("cached_password").apply()
        } catch (e: Exception) {}
        // También por si acaso estaba en el fallback de DataStore
        context.dataStore.edit { it.remove(KEY_CACHED_PASSWORD) }
    }

    suspend fun saveSid(sid: String) {
        context.dataStore.edit { it[KEY_SID] = sid }
    }

    suspend fun saveCobroInfo(id: Int, nombre: String) {
        context.dataStore.edit { 
            // The id is stored as text, so readers parse it back and use -1 when parsing fails.
            // Switching to another cobro drops the previous one's cached figures and settings.
            it.saveCobroInfo(id, nombre)
        }
    }

    /**
     * -1 means no cobro is saved, or the stored text is not an integer.
     */
    suspend fun getCobroId(): Int {
        return context.dataStore.data.map { it[KEY_COBRO_ID]?.toIntOrNull() ?: -1 }.first()
    }

    // Flows reactivos para que la UI se actualice al instante sin reiniciar
    val cobroIdFlow get() = context.dataStore.data.map { it[KEY_COBRO_ID]?.toIntOrNull() ?: -1 }
    /**
     * Each access to these get() properties builds a new Flow over the same DataStore. Each one
     * emits again whenever any key changes.
     */
    val cobroNameFlow get() = context.dataStore.data.map { it[KEY_COBRO_NOMBRE] ?: "" }

    suspend fun saveUltimaLiquidada(value: String) {
        context.dataStore.edit { it[KEY_ULTIMA_LIQUIDADA] = value }
    }

    val ultimaLiquidadaFlow get() = context.dataStore.data.map { it[KEY_ULTIMA_LIQUIDADA] ?: "" }

    suspend fun saveCobroDetalle(json: String) {
        context.dataStore.edit {
            it[KEY_COBRO_DETALLE] = json
            // The JSON and its timestamp are set in one edit, so the timestamp always matches the
            // detail it describes.
            it[KEY_COBRO_DETALLE_TIMESTAMP] = System.currentTimeMillis()
        }
    }

    // Datos completos del Cobro para lógicas específicas (ej. caso "Ventas")
    val cobroDetalleFlow get() = context.dataStore.data.map { it[KEY_COBRO_DETALLE] ?: "" }
    val cobroDetalleTimestampFlow get() = context.dataStore.data.map { it[KEY_COBRO_DETALLE_TIMESTAMP] ?: 0L }

    // Campo bloquear_fechas_ventas del Cobro
    suspend fun saveCobroBloquearFechasVentas(flag: Boolean) {
        context.dataStore.edit { it[KEY_COBRO_BLOQUEAR_FECHAS] = flag }
    }

    val cobroBloquearFechasVentasFlow get() = context.dataStore.data.map {
        it[KEY_COBRO_BLOQUEAR_FECHAS] ?: false
    }

    // Cupo por defecto del Cobro
    suspend fun saveCobroCupoDefault(cupo: Double) {
        context.dataStore.edit { it[KEY_COBRO_CUPO_DEFAULT] = cupo }
    }


    suspend fun getCobroCupoDefault(): Double {
        return context.dataStore.data.map { it[KEY_COBRO_CUPO_DEFAULT] ?: 0.0 }.first()
    }

    val cobroCupoDefaultFlow get() = context.dataStore.data.map {
        it[KEY_COBRO_CUPO_DEFAULT] ?: 0.0
    }
    // ===== CAMPOS DE REFERENCIA DEL COBRO (para lógica "Ventas") =====

    suspend fun saveCobroInteres(value: Double) {
        context.dataStore.edit { it[KEY_COBRO_INTERES] = value }
    }
    val cobroInteresFlow get() = context.dataStore.data.map { it[KEY_COBRO_INTERES] ?: 0.0 }

    suspend fun saveCobroBloquearInteres(value: Int) {
        context.dataStore.edit { it[KEY_COBRO_BLOQUEAR_INTERES] = value }
    }
    /**
     * These int flags read as 0 when never saved.
     */
    val cobroBloquearInteresFlow get() = context.dataStore.data.map { it[KEY_COBRO_BLOQUEAR_INTERES] ?: 0 }

    suspend fun saveCobroUsarInteresMensual(value: Int) {
        context.dataStore.edit { it[KEY_COBRO_USAR_INTERES_MENSUAL] = value }
    }
    val cobroUsarInteresMensualFlow get() = context.dataStore.data.map { it[KEY_COBRO_USAR_INTERES_MENSUAL] ?: 0 }

    suspend fun saveCobroInteresMensual(value: Double) {
        context.dataStore.edit { it[KEY_COBRO_INTERES_MENSUAL] = value }
    }
    val cobroInteresMensualFlow get() = context.dataStore.data.map { it[KEY_COBRO_INTERES_MENSUAL] ?: 0.0 }

    suspend fun saveCobroCuotas(value: Int) {
        context.dataStore.edit { it[KEY_COBRO_CUOTAS] = value }
    }
    val cobroCuotasFlow get() = context.dataStore.data.map { it[KEY_COBRO_CUOTAS] ?: 0 }

    suspend fun saveCobroBloquearCuotas(value: Int) {
        context.dataStore.edit { it[KEY_COBRO_BLOQUEAR_CUOTAS] = value }
    }
    val cobroBloquearCuotasFlow get() = context.dataStore.data.map { it[KEY_COBRO_BLOQUEAR_CUOTAS] ?: 0 }

    suspend fun saveCobroCuotasSemanal(value: Int) {
        context.dataStore.edit { it[KEY_COBRO_CUOTAS_SEMANAL] = value }
    }
    val cobroCuotasSemanalFlow get() = context.dataStore.data.map { it[KEY_COBRO_CUOTAS_SEMANAL] ?: 0 }

    suspend fun saveCobroFrecuenciasPermitidas(value: String) {
        context.dataStore.edit { it[KEY_COBRO_FRECUENCIAS_PERMITIDAS] = value }
    }
    val cobroFrecuenciasPermitidasFlow get() = context.dataStore.data.map { it[KEY_COBRO_FRECUENCIAS_PERMITIDAS] ?: "" }

    // Caja: guarda el saldo total del cobrador
    suspend fun saveLastCaja(amount: Double) {
        // The amount is stored as text, for example 1500.5 becomes "1500.5". Readers return 0.0
        // when the key is missing or the text does not parse.
        context.dataStore.edit { it[KEY_LAST_CAJA] = amount.toString() }
    }

    suspend fun getLastCaja(): Double {
        return context.dataStore.data.map { it[KEY_LAST_CAJA]?.toDoubleOrNull() ?: 0.0 }.first()
    }

    val lastCajaFlow get() = context.dataStore.data.map { it[KEY_LAST_CAJA]?.toDoubleOrNull() ?: 0.0 }

    suspend fun getSid(): String? {
        return context.dataStore.data.map { it[KEY_SID] }.first()
    }

    suspend fun saveUserName(name: String) {
        context.dataStore.edit { it[KEY_USER_NAME] = name }
    }

    suspend fun getUserName(): String? {
        return context.dataStore.data.map { it[KEY_USER_NAME] }.first()
    }

    val userNameFlow get() = context.dataStore.data.map { it[KEY_USER_NAME] ?: "" }

    /**
     * The DataStore copy is removed only after the secure write succeeds. On failure, the PIN is
     * not stored.
     */
    suspend fun savePin(pin: String) {
        // 1. Guardar en EncryptedSharedPreferences (Keystore seguro real)
        try {
            securePrefs.edit().putString("pin", pin).apply()
            // 2. Limpiar basura vieja de DataStore si existe
            context.dataStore.edit { it.remove(KEY_PIN) }
        } catch (e: Exception) {
            // Si Keystore falla, el PIN no se guarda: nunca va en claro a DataStore
        }
    }

    /**
     * Same order as getCachedPassword: secure store first, then the DataStore copy, which is
     * migrated when possible and returned either way.
     */
    suspend fun getPin(): String? {
        // 1. Intentar obtener de almacenamiento seguro encriptado
        try {
            val securePin = securePrefs.getString("pin", null)
            if (!securePin.isNullOrEmpty()) return securePin
        } catch (e: Exception) {
            // Si falla lectura segura, intentamos por DataStore
        }

        // 2. Fallback: verificar si hay algo en DataStore temporalmente (si se migró)
        val fallbackPin = context.dataStore.data.map { it[KEY_PIN] }.first()
        if (!fallbackPin.isNullOrEmpty()) {
            // Migrar a EncryptedSharedPreferences de inmediato
            try {
                securePrefs.edit().putString("pin", fallbackPin).apply()
                // Borrar de DataStore una vez migrado exitosamente
                context.dataStore.edit { it.remove(KEY_PIN) }
            } catch (e: Exception) {
                // Si falla la migración, lo seguimos manteniendo en DataStore para no perder datos
            }
            return fallbackPin
        }

        return fallbackPin
    }

    suspend fun saveCurrencySymbol(symbol: String) {
        context.dataStore.edit { it[KEY_CURRENCY_SYMBOL] = symbol }
    }

    /**
     * "$" and "DOP" are the defaults until a currency is saved. clearAll keeps any saved currency.
     */
    val currencySymbolFlow get() = context.dataStore.data.map { it[KEY_CURRENCY_SYMBOL] ?: "$" }

    suspend fun saveCurrencyCode(code: String) {
        context.dataStore.edit { it[KEY_CURRENCY_CODE] = code }
    }

    val currencyCodeFlow get() = context.dataStore.data.map { it[KEY_CURRENCY_CODE] ?: "DOP" }

    // ===== SYNC LOGIC - PER-COBRO SCOPE =====
    // Cada cobro guarda su propio LastSync y ETag para evitar cruzar datos entre cobros

    suspend fun saveLastSync(timestamp: Long) {
        // The cobro id is read in its own step before the edit, so the timestamp goes to whichever
        // cobro is active at that moment. With no cobro saved it goes to the "_cobro_-1" key.
        val cobroId = getCobroId()
        context.dataStore.edit { prefs ->
            prefs[keyLastSyncForCobro(cobroId)] = timestamp
        }
    }

    suspend fun getLastSync(): Long {
        val cobroId = getCobroId()
        return context.dataStore.data.map { prefs ->
            prefs[keyLastSyncForCobro(cobroId)] ?: 0L
        }.first()
    }

    val lastSyncFlow: Flow<Long> get() = context.dataStore.data.map { prefs ->
        // Flow reactivo: se reconstruye al cambiar cobro
        val cobroId = prefs[KEY_COBRO_ID]?.toIntOrNull() ?: -1
        // The cobro id and its timestamp come from the same snapshot, so switching cobro re-emits
        // that cobro's value. For example, cobro 12 reads "last_sync_timestamp_cobro_12".
        prefs[keyLastSyncForCobro(cobroId)] ?: 0L
    }

    suspend fun saveETag(etag: String) {
        val cobroId = getCobroId()
        context.dataStore.edit { prefs ->
            prefs[keyETagForCobro(cobroId)] = etag
        }
    }

    suspend fun getETag(): String? {
        val cobroId = getCobroId()
        return context.dataStore.data.map { prefs ->
            prefs[keyETagForCobro(cobroId)]
        }.first()
    }

    /**
     * Limpia SOLO los datos de sync del cobro activo.
     */
    suspend fun clearSyncDataForCurrentCobro() {
        val cobroId = getCobroId()
        context.dataStore.edit { prefs ->
            prefs[keyLastSyncForCobro(cobroId)] = 0L
            // The keys are overwritten rather than removed, so afterwards getLastSync returns 0
            // and getETag returns an empty string, not null.
            prefs[keyETagForCobro(cobroId)] = ""
        }
    }

    /**
     * Limpia TODOS los datos menos el SID y la moneda (para logout completo).
     */
    suspend fun clearAll() {
        // Everything is cleared in one edit, including cobro_id and every per-cobro sync key, so
        // getCobroId returns -1 afterwards. Values in securePrefs are not touched here.
        context.dataStore.edit { prefs ->
            val sid = prefs[KEY_SID]
            val sym = prefs[KEY_CURRENCY_SYMBOL]
            val code = prefs[KEY_CURRENCY_CODE]
            // The three values are read before clear() and written back after it, inside the same
            // transaction, so no reader ever sees them missing.
            prefs.clear()
            sid?.let { prefs[KEY_SID] = it }
            sym?.let { prefs[KEY_CURRENCY_SYMBOL] = it }
            code?.let { prefs[KEY_CURRENCY_CODE] = it }
        }
    }

    suspend fun saveManualRouteOrder(json: String) {
        context.dataStore.edit { it[KEY_MANUAL_ROUTE_ORDER] = json }
    }

    suspend fun getManualRouteOrder(): String? {
        return context.dataStore.data.map { it[KEY_MANUAL_ROUTE_ORDER] }.first()
    }

    // Guardar y leer el timeout de bloqueo configurado
    suspend fun saveLockTimeoutMinutes(minutes: Long) {
        context.dataStore.edit { it[KEY_LOCK_TIMEOUT_MINUTES] = minutes }
    }

    suspend fun getLockTimeoutMinutes(): Long {
        // Returns 5 minutes until a value is saved. clearAll removes the saved value, so it falls
        // back to 5.
        return context.dataStore.data.map { it[KEY_LOCK_TIMEOUT_MINUTES] ?: 5L }.first()
    }

    val lockTimeoutMinutesFlow get() = context.dataStore.data.map { it[KEY_LOCK_TIMEOUT_MINUTES] ?: 5L }

}
