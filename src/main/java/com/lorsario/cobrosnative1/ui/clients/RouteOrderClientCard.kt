/*
 * Draws one client row of the route-order list as a fixed-height card whose vertical position
 * follows the drag offset the route screen passes back in. Drags start only on the trailing
 * handle. Its start, per-move vertical delta and end or cancel go back to the caller, which owns
 * the offset and the reordering. Taps elsewhere on the card go to onClientClick. ROUTE_CARD_HEIGHT
 * is shared with the screen, so the swap distance there matches the drawn card.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import kotlin.math.roundToInt

/** Height of a route card; the route screen swaps rows once a drag passes this plus the spacing. */
internal val ROUTE_CARD_HEIGHT = 64.dp

/**
 * One client of the route-order list. The card moves by dragOffset while dragged and is drawn
 * above its neighbours; only the handle at its end takes drags (dimmed when showDragHandle is
 * false, where the caller answers a drag with a message), the rest of the card takes taps.
 */
@Composable
internal fun RouteOrderClientCard(
    routeNumber: Int,
    cliente: ClienteDto,
    isDragging: Boolean,
    dragOffset: Float,
    showDragHandle: Boolean,
    onClientClick: () -> Unit,
    onDragStart: () -> Unit,
    onDrag: (Float) -> Unit,
    onDragEnd: () -> Unit
) {
    // The handle's pointerInput is keyed on Unit, so its gesture coroutine is not restarted on
    // recomposition. Reading the callbacks through these updated states makes each drag event call
    // the latest lambdas, not the ones from the first composition.
    val currentDragStart by rememberUpdatedState(onDragStart)
    val currentDrag by rememberUpdatedState(onDrag)
    val currentDragEnd by rememberUpdatedState(onDragEnd)
    // zIndex lifts the dragged card above the rows it slides over. offset shifts it by the rounded
    // pixel offset (12.6 px draws at 13) without changing its slot in the list.
    Surface(
        modifier = Modifier
            .zIndex(if (isDragging) 1f else 0f)
            .offset { IntOffset(0, dragOffset.roundToInt()) }
            .fillMaxWidth()
            .height(ROUTE_CARD_HEIGHT)
            .clickable(onClick = onClientClick),
        shape = RoundedCornerShape(16.dp),
        color = if (isDragging) Color(0xFFECFDF5) else Color.White,
        border = BorderStroke(if (isDragging) 1.5.dp else 0.6.dp, if (isDragging) C_MINT_600 else C_BORDER_IN),
        shadowElevation = if (isDragging) 8.dp else 2.dp
    ) {
        Row(
            modifier = Modifier.padding(start = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .background(C_MINT_600.copy(alpha = 0.14f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text("$routeNumber", color = C_MINT_700, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            Column(modifier = Modifier.weight(1f)) {
                // listOfNotNull drops a null surname, so the name shows without a trailing space;
                // a blank surname is still joined.
                Text(
                    listOfNotNull(cliente.nombre, cliente.apellido).joinToString(" "),
                    color = C_DARK_TEXT,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Blank values are dropped as well, so the dot separator appears only when both
                // business and address have text: "A" with " " gives just "A".
                Text(
                    listOfNotNull(cliente.negocio, cliente.direccion).filter { it.isNotBlank() }.joinToString(" · "),
                    color = C_DARK_TEXT.copy(alpha = 0.6f),
                    fontSize = 12.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // pointerInput comes before padding, so the 14 dp on each side is part of the drag
            // target, and fillMaxHeight stretches that target over the whole card height. Drags
            // are still detected when the handle is dimmed.
            Icon(
                imageVector = Icons.Filled.DragHandle,
                contentDescription = "Arrastrar",
                tint = if (showDragHandle) C_MINT_700 else C_BORDER_IN,
                modifier = Modifier
                    .fillMaxHeight()
                    .pointerInput(Unit) {
                        // Cancel is routed to the same end callback, so an interrupted drag clears
                        // the caller's drag state just as a release does.
                        detectDragGestures(
                            onDragStart = { currentDragStart() },
                            onDragEnd = { currentDragEnd() },
                            onDragCancel = { currentDragEnd() }
                        ) { change, amount ->
                            change.consume()
                            // Consuming the change keeps the enclosing list from also scrolling
                            // with the finger. Only the vertical delta is passed on, so sideways
                            // movement is ignored.
                            currentDrag(amount.y)
                        }
                    }
                    .padding(horizontal = 14.dp)
            )
        }
    }
}
