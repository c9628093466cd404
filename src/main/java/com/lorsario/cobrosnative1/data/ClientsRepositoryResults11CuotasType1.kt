/*
 * File-private Gson type token for reading a JSON array into List<CuotaDto>.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.remote.CuotaDto
import com.google.gson.reflect.TypeToken

private class Results11CuotasType1 : TypeToken<List<CuotaDto>>()
