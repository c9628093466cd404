/*
 * Gson type token for List<CuotaDto>, usable only within this file.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.remote.CuotaDto
import com.google.gson.reflect.TypeToken

private class Results11CuotasType2 : TypeToken<List<CuotaDto>>()
