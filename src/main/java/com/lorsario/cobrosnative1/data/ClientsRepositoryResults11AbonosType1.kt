/*
 * File-private Gson type token for reading a JSON array into List<AbonoDto>.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.remote.AbonoDto
import com.google.gson.reflect.TypeToken

private class Results11AbonosType1 : TypeToken<List<AbonoDto>>()
