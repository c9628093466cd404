package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.remote.ClienteDto

/**
 * Photo section of the client detail: one card per client photo (ID, face, house).
 */
@Composable
internal fun LazyItemScope.ClientPhotosItem(
    sid: String,
    cliente: ClienteDto,
    enlargedPhotoUrl: MutableState<String?>,
    photoUploadTipo: MutableState<String?>,
    showPhotoSourceDialog: MutableState<Boolean>,
) {
        // The section label sits directly in the lazy item, so the label, spacer and card column
        // follow whatever layout the item's caller gives them.
        Text("FOTOS", color = Color(0xFF6B7280), fontSize = 11.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        // Turns relative photo paths into absolute URLs and attaches the session id.
        val absUrl: (String?) -> String? = remember(sid) {
            { raw ->
                when {
                    // A missing or blank path gives null, and the safe call below then skips
                    // adding the session id, so the card receives no URL.
                    raw.isNullOrBlank() -> null
                    // Any value starting with "http" counts as absolute and is kept as-is. The
                    // session id is still attached, and if withSidInUrl returns null the URL
                    // without it is kept. Relative paths drop one leading slash so joining to the
                    // base never doubles it, e.g. "/a.jpg" becomes base plus "a.jpg".
                    raw.startsWith("http") -> raw
                    else -> "https://www.payments.example/" + raw.removePrefix("/")
                }?.let { ClientsRepository.withSidInUrl(it, sid) ?: it }
            }
        }
        // Each triple is the visible label, the tipo key passed to the card, and the resolved URL.
        // List order fixes card order.
        val photos = listOf(
            Triple("Cédula", "cedula", absUrl(cliente.foto_cedula_url)),
            Triple("Rostro", "cara", absUrl(cliente.foto_cara_url)),
            Triple("Casa", "casa", absUrl(cliente.foto_casa_url)),
        )
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Every card shares the same three state holders, so only one enlarged URL and one
            // upload tipo exist at a time across the section.
            photos.forEach { (label, tipo, url) ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                ) {
                    PhotoCardContent(
                        absUrl = url,
                        tipo = tipo,
                        label = label,
                        enlargedPhotoUrl = enlargedPhotoUrl,
                        photoUploadTipo = photoUploadTipo,
                        showPhotoSourceDialog = showPhotoSourceDialog,
                    )
                }
            }
        }
}
