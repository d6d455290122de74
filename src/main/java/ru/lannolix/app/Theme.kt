package ru.lannolix.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Ink = Color(0xFF2E2238)
val Dust = Color(0xFFEDE4DA)
val Clay = Color(0xFFA8583E)
val Cream = Color(0xFFFBF6EF)
val Muted = Color(0xFF72666E)
val DarkTerra = Color(0xFF99401F)
val Sage = Color(0xFFDCEBD3)
val PaleCoral = Color(0xFFF7D6CB)
val Moss = Color(0xFF4C7637)
val Terracotta = Color(0xFFC25E3A)

@Composable
fun LannolixTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Terracotta,
            onPrimary = Color.White,
            secondaryContainer = Dust,
            onSecondaryContainer = Ink,
            background = Cream,
            surface = Cream,
            onSurface = Ink,
        ),
        content = content,
    )
}
