/*
 * Draws a floating bottom navigation bar with four fixed tabs, mapped to the BottomTab values
 * HOME, CLIENTS, GRAPH and PROFILE. BottomNavBar takes the current tab and a callback. For each
 * entry it compares the current tab to that entry's constant and wraps the callback so the item
 * only reports a plain click. BottomNavItem turns the selected flag into tint, label color and
 * icon size. No selection state lives here, so the caller must store the chosen tab and pass it
 * back in for the highlight to move.
 */
package com.lorsario.cobrosnative1.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.BottomTab

// ─── Colores fijos de navbar ─────────────────────────────────────────────────
private val C_GLASS_BG       = Color.White.copy(alpha = 0.90f)
/**
 * Partial alpha lets a little of what sits behind the bar show through the border, as with the 90%
 * white background above.
 */
private val C_GLASS_BORDER   = Color(0xFFE2E8F0).copy(alpha = 0.85f)
private val C_MINT_ACTIVE    = Color(0xFF34D399)
/**
 * Uses a different base green from the active tint and drops it to 55% alpha, so unselected icons
 * read as faded rather than just lighter.
 */
private val C_MINT_INACTIVE   = Color(0xFF10B981).copy(alpha = 0.55f)     // atenuado
private val C_TEXT_ACTIVE     = Color(0xFF0F172A)
private val C_TEXT_INACTIVE   = Color(0xFF64748B)

// ─── BottomNavBar ─────────────────────────────────────────────────────────────
@Composable
fun BottomNavBar(
    selectedTab: BottomTab,
    onTabSelected: (BottomTab) -> Unit,
) {
    // The bottom padding is half the top and sides, so the card sits closer to the screen edge
    // than to the content above it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 28dp corners and 18dp shadow lift the bar off the page as a floating card, and the
        // 0.6dp border outlines it on light backgrounds.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(28.dp),
            color = C_GLASS_BG,
            tonalElevation = 1.dp,
            shadowElevation = 18.dp,
            border = BorderStroke(width = 0.6.dp, color = C_GLASS_BORDER),
        ) {
            // SpaceEvenly gives each of the four items equal gaps whatever its label width.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Each selected flag is a plain equality test, so an item highlights only when
                // selectedTab equals its constant.
                BottomNavItem(
                    icon = Icons.Filled.Home,
                    label = "Inicio",
                    selected = selectedTab == BottomTab.HOME,
                    onClick = { onTabSelected(BottomTab.HOME) },
                )
                BottomNavItem(
                    icon = Icons.Filled.Person,
                    label = "Clientes",
                    selected = selectedTab == BottomTab.CLIENTS,
                    onClick = { onTabSelected(BottomTab.CLIENTS) },
                )
                // The label "Resultados" is tied to BottomTab.GRAPH, so the text shown is not the
                // enum name.
                BottomNavItem(
                    icon = Icons.Filled.DateRange,
                    label = "Resultados",
                    selected = selectedTab == BottomTab.GRAPH,
                    onClick = { onTabSelected(BottomTab.GRAPH) },
                )
                BottomNavItem(
                    icon = Icons.Filled.AccountCircle,
                    label = "Perfil",
                    selected = selectedTab == BottomTab.PROFILE,
                    onClick = { onTabSelected(BottomTab.PROFILE) },
                )
            }
        }
    }
}

// ─── BottomNavItem ────────────────────────────────────────────────────────────
@Composable
fun BottomNavItem(
    icon: ImageVector,
    label: String,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    // The selected flag changes three visuals together, and the icon grows from 19dp to 21dp when
    // active.
    val iconTint  = if (selected) C_MINT_ACTIVE  else C_MINT_INACTIVE
    val labelColor= if (selected) C_TEXT_ACTIVE   else C_TEXT_INACTIVE
    val iconSize  = if (selected) 21.dp           else 19.dp

    // clickable comes before padding, so the touch area also covers the 6dp and 4dp padding around
    // the icon and label.
    Column(
        modifier = Modifier
            .clickable(onClick = { onClick() })
            .padding(horizontal = 6.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null description keeps the icon out of accessibility text, and the label below names
        // the tab instead.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = iconTint,
        )
        // The size is in sp, so it grows with the user's font scale.
        Text(
            text = label,
            modifier = Modifier.padding(top = 2.dp),
            color = labelColor,
            fontSize = 10.5.sp,
            textAlign = TextAlign.Center,
        )
    }
}
