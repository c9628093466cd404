/*
 * Declares the HTTP endpoints of the collections backend as a Retrofit interface. Retrofit builds
 * the implementation, and each suspend method sends one request and returns the raw Response, so
 * callers read the status code and body themselves. Most calls carry sid as a form field, query
 * parameter or multipart part, and many also scope the request to a cobro_id. Form fields, query
 * parameters and headers passed as null are dropped from the request, so optional arguments change
 * what the server receives. Network failures surface as exceptions thrown from the suspended call,
 * not inside the Response.
 */
package com.lorsario.cobrosnative1.data.remote

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Each method maps on its own to a relative path, resolved against the Retrofit base URL, so the
 * order of declarations has no effect.
 */
interface CobrosApi {
    /**
     * With password left null the field is omitted, and the body carries only pin.
     */
    @POST("api/mobile_auth.php")
    @FormUrlEncoded
    suspend fun login(
        @Field("pin") pin: String,
        @Field("password") password: String? = null
    ): Response<LoginResponse>

    @POST("api/mobile_auth_individual.php")
    @FormUrlEncoded
    suspend fun loginIndividual(
        @Field("identifier") identifier: String,
        @Field("password") password: String
    ): Response<IndividualLoginResponse>

    /**
     * Serialized as a whole request body by the converter Retrofit is configured with, not sent as
     * form fields.
     */
    @POST("api/register_individual.php")
    suspend fun registerIndividual(
        @Body body: RegisterIndividualRequest
    ): Response<RegisterIndividualResponse>

    /**
     * cobro_id, since and the If-None-Match header are each left out when null. A stored etag lets
     * a server that honors it answer 304, which Response reports as not successful with a null
     * body, so callers must check the code before treating it as an error.
     */
    @GET("api/sync_data_individual.php")
    suspend fun syncData(
        @Query("sid") sid: String,
        @Query("cobro_id") cobroId: Int? = null,
        @Query("since") since: Long? = null,
        @Header("If-None-Match") etag: String? = null
    ): Response<SyncDataResponse>

    @GET("api/cliente_get_cupo.php")
    suspend fun getClientCupo(
        @Query("sid") sid: String,
        @Query("id") clienteId: Int
    ): Response<GetCupoResponse>

    @POST("api/cliente_cuentas_api.php")
    @FormUrlEncoded
    suspend fun clientAccounts(
        @Field("sid") sid: String,
        @Field("cliente_id") clienteId: Int
    ): Response<ClienteCuentasResponse>

    @GET("api/cobro_detalle.php")
    suspend fun getCobroDetalle(
        @Query("sid") sid: String,
        @Query("id") cobroId: Int
    ): Response<CobroDetalleResponse>

    @GET("api/individual_plan_status.php")
    suspend fun getIndividualPlanStatus(
        @Query("sid") sid: String,
        @Query("cobro_id") cobroId: Int? = null
    ): Response<IndividualPlanStatusResponse>

    /**
     * payload is one pre-encoded string built by the caller and sent as a single form field;
     * addAbono below posts the same shape to a different script.
     */
    @FormUrlEncoded
    @POST("api/cuotas_pagar.php")
    suspend fun payQuotas(
        @Field("sid") sid: String,
        @Field("payload") payload: String
    ): Response<SaveResponse>

    @FormUrlEncoded
    @POST("api/abono_agregar.php")
    suspend fun addAbono(
        @Field("sid") sid: String,
        @Field("payload") payload: String
    ): Response<SaveResponse>

    /**
     * Doubles are sent through their string form, so lat 4.5 goes as "4.5". A null lat or lng
     * drops that field entirely rather than sending an empty value.
     */
    @FormUrlEncoded
    @POST("api/clientes_save.php")
    suspend fun addClient(
        @Field("sid") sid: String,
        @Field("cobro_id") cobroId: Int,
        @Field("nombre") nombre: String,
        @Field("apellido") apellido: String,
        @Field("cedula") cedula: String,
        @Field("negocio") negocio: String,
        @Field("telefono") telefono: String,
        @Field("direccion") direccion: String,
        @Field("nombre_fiador") nombreFiador: String,
        @Field("telefono_fiador") telefonoFiador: String,
        @Field("lat") lat: Double?,
        @Field("lng") lng: Double?,
        @Field("codigo_unico") codigoUnico: String
    ): Response<SaveResponse>

    @FormUrlEncoded
    @POST("api/multas_save.php")
    suspend fun addMulta(
        @Field("sid") sid: String,
        @Field("prestamo_id") prestamoId: Int,
        @Field("monto") monto: Double,
        @Field("detalle") detalle: String
    ): Response<SaveResponse>

    /**
     * Numbers go as text, for example monto 1500.0 as "1500.0" and cuotas 20 as "20". fecha_inicio
     * is sent exactly as the caller formats it.
     */
    @FormUrlEncoded
    @POST("api/prestamos_save.php")
    suspend fun addLoan(
        @Field("sid") sid: String,
        @Field("cliente_id") clienteId: Int,
        @Field("cobro_id") cobroId: Int,
        @Field("monto") monto: Double,
        @Field("interes") interes: Double,
        @Field("cuotas") cuotas: Int,
        @Field("frecuencia") frecuencia: String,
        @Field("detalle") detalle: String,
        @Field("fecha_inicio") fechaInicio: String,
        @Field("codigo_prestamo") codigoPrestamo: String
    ): Response<SaveResponse>

    /**
     * Omitted arguments still send comentario as an empty string and both numbers as 0.0, because
     * Kotlin defaults fill them in; they are not dropped the way nulls are.
     */
    @FormUrlEncoded
    @POST("api/liquidaciones_generar_individual.php")
    suspend fun liquidateIndividual(
        @Field("sid") sid: String,
        @Field("cobro_id") cobroId: Int,
        @Field("comentario") comentario: String = "",
        @Field("comision_porcentaje") comisionPorcentaje: Double = 0.0,
        @Field("retiro") retiro: Double = 0.0
    ): Response<IndividualLiquidationResponse>

    @FormUrlEncoded
    @POST("api/novedad_guardar.php")
    suspend fun recordVisit(
        @Field("sid") sid: String,
        @Field("cliente_id") clienteId: Int,
        @Field("motivo") motivo: String,
        @Field("comentario") comentario: String,
        @Field("lat") lat: Double?,
        @Field("lng") lng: Double?
    ): Response<SaveResponse>

    /**
     * Unlike recordVisit and sendAlert, lat and lng are non-null here, so both fields are always
     * present.
     */
    @FormUrlEncoded
    @POST("api/ubicacion_save_individual.php")
    suspend fun saveLocation(
        @Field("sid") sid: String,
        @Field("lat") lat: Double,
        @Field("lng") lng: Double
    ): Response<SimpleStatusResponse>

    /**
     * type falls back to PANIC when the caller does not pass one.
     */
    @FormUrlEncoded
    @POST("api/alert_save.php")
    suspend fun sendAlert(
        @Field("sid") sid: String,
        @Field("lat") lat: Double?,
        @Field("lng") lng: Double?,
        @Field("type") type: String = "PANIC"
    ): Response<SaveResponse>

    /**
     * The only call that takes no sid or any other parameter.
     */
    @GET("api/health.php")
    suspend fun checkHealth(): Response<HealthCheckResponse>

    /**
     * Text parts are RequestBody values named in the annotation. comprobante is an unnamed
     * MultipartBody.Part, so it must carry its own form-data name and file name.
     */
    @Multipart
    @POST("api/gastos_save_individual.php")
    suspend fun addExpenseV2(
        @Part("sid") sid: RequestBody,
        @Part("monto") monto: RequestBody,
        @Part("descripcion") descripcion: RequestBody,
        @Part("cobro_id") cobroId: RequestBody,
        @Part("uuid") uuid: RequestBody,
        @Part comprobante: MultipartBody.Part
    ): Response<SaveResponse>

    /**
     * Sends only the file part; this method attaches no sid part.
     */
    @Multipart
    @POST("api/usuario_foto_subir.php")
    suspend fun uploadProfilePhoto(
        @Part foto: MultipartBody.Part
    ): Response<UploadPhotoResponse>

    /**
     * The three injection methods post to the same script and differ only in the action field. Its
     * defaults select list, add or delete, so overriding action changes the operation.
     */
    @FormUrlEncoded
    @POST("api/liquidaciones_inyecciones_individual.php")
    suspend fun listInyeccionesIndividual(
        @Field("sid") sid: String,
        @Field("cobro_id") cobroId: Int,
        @Field("action") action: String = "list"
    ): Response<InyeccionesResponse>

    @FormUrlEncoded
    @POST("api/liquidaciones_inyecciones_individual.php")
    suspend fun addInyeccionIndividual(
        @Field("sid") sid: String,
        @Field("cobro_id") cobroId: Int,
        @Field("monto") monto: Double,
        @Field("detalle") detalle: String = "",
        @Field("action") action: String = "add"
    ): Response<InyeccionesResponse>

    @FormUrlEncoded
    @POST("api/liquidaciones_inyecciones_individual.php")
    suspend fun deleteInyeccionIndividual(
        @Field("sid") sid: String,
        @Field("cobro_id") cobroId: Int,
        @Field("id") id: Int,
        @Field("action") action: String = "delete"
    ): Response<InyeccionesResponse>

    /**
     * Uses the same part layout as addExpenseV2: named text parts plus one file part that names
     * itself.
     */
    @Multipart
    @POST("api/cliente_foto_subir_individual.php")
    suspend fun uploadClientPhoto(
        @Part("sid") sid: RequestBody,
        @Part("cliente_id") clienteId: RequestBody,
        @Part("tipo") tipo: RequestBody,
        @Part foto: MultipartBody.Part
    ): Response<UploadPhotoResponse>

    @FormUrlEncoded
    @POST("api/prestamo_detalle.php")
    suspend fun loanDetail(
        @Field("sid") sid: String,
        @Field("prestamo_id") id: Int
    ): Response<PrestamoDetalleResponse>

    /**
     * The server picks the operation from action. monto and fecha are sent only when non-null, so
     * an action that needs no amount can leave them out; multaActionIndividual does the same with
     * monto and detalle.
     */
    @FormUrlEncoded
    @POST("api/abonos_action_individual.php")
    suspend fun abonoActionIndividual(
        @Field("sid") sid: String,
        @Field("action") action: String,
        @Field("id") id: Int,
        @Field("monto") monto: Double? = null,
        @Field("fecha") fecha: String? = null
    ): Response<IndividualActionResponse>

    @FormUrlEncoded
    @POST("api/multas_action_individual.php")
    suspend fun multaActionIndividual(
        @Field("sid") sid: String,
        @Field("action") action: String,
        @Field("id") id: Int,
        @Field("monto") monto: Double? = null,
        @Field("detalle") detalle: String? = null
    ): Response<IndividualActionResponse>

    @FormUrlEncoded
    @POST("api/prestamo_acciones_individual.php")
    suspend fun prestamoActionIndividual(
        @Field("sid") sid: String,
        @Field("action") action: String,
        @Field("prestamo_id") prestamoId: Int
    ): Response<IndividualActionResponse>

    /**
     * cobro_id may be null here, in which case it is omitted, whereas addClient requires it. This
     * update also sends no codigo_unico field.
     */
    @FormUrlEncoded
    @POST("api/clientes_update_individual.php")
    suspend fun updateClient(
        @Field("sid") sid: String,
        @Field("id") id: Int,
        @Field("cobro_id") cobroId: Int?,
        @Field("nombre") nombre: String,
        @Field("apellido") apellido: String,
        @Field("cedula") cedula: String,
        @Field("negocio") negocio: String,
        @Field("telefono") telefono: String,
        @Field("direccion") direccion: String,
        @Field("nombre_fiador") nombreFiador: String,
        @Field("telefono_fiador") telefonoFiador: String,
        @Field("lat") lat: Double?,
        @Field("lng") lng: Double?
    ): Response<ClientUpdateResponse>

    /**
     * usar_interes_mensual and aplicar_cupo_clientes go as integers, not booleans, and
     * aplicar_cupo_clientes is 1 unless the caller passes another value. frecuencias_permitidas is
     * one string here, unlike the list that ConfigCobroDto reads back.
     */
    @FormUrlEncoded
    @POST("api/save_cobro_config_individual.php")
    suspend fun saveCobroConfigIndividual(
        @Field("sid") sid: String,
        @Field("cobro_id") cobroId: Int,
        @Field("cupo_default") cupoDefault: Double,
        @Field("interes") interes: Double,
        @Field("usar_interes_mensual") usarInteresMensual: Int,
        @Field("interes_mensual") interesMensual: Double,
        @Field("cuotas") cuotas: Int,
        @Field("cuotas_semanal") cuotasSemanal: Int,
        @Field("frecuencias_permitidas") frecuenciasPermitidas: String,
        @Field("aplicar_cupo_clientes") aplicarCupoClientes: Int = 1
    ): Response<SaveResponse>
}
