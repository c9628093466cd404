/*
 * Gson TypeToken that keeps the List<MultaDto> element type at runtime.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.remote.MultaDto
import com.google.gson.reflect.TypeToken

private class ToDtoMultasType : TypeToken<List<MultaDto>>()
