/*
 * Gson TypeToken that keeps the List<CuotaDto> element type at runtime.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.remote.CuotaDto
import com.google.gson.reflect.TypeToken

internal class ToDtoCuotasType : TypeToken<List<CuotaDto>>()
