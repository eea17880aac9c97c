package com.bradania.scout.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.bradania.scout.core.Texts

// Brand colors.
private val Violet = Color(0xFF7C62B0)
/**
 * This lighter tone is the primary color of the dark scheme.
 */
private val VioletLight = Color(0xFFBBA9E6)

/** Whether the dark theme is actually applied. */
val LocalDarkTheme = staticCompositionLocalOf { false }

/** The texts for the whole composition, English by default. */
val LocalTexts = staticCompositionLocalOf { Texts.EN }

/** Material 3 with the app's brand, light or dark depending on [dark] (defaults to the system). */
@Composable
fun ScoutTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Only these roles are set. Every other role keeps the Material 3 default of the chosen
    // scheme.
    val scheme = if (dark) {
        darkColorScheme(
            primary = VioletLight,
            onPrimary = Color(0xFF241A3A),
            background = Color(0xFF000000),
            surface = Color(0xFF000000),
            surfaceContainer = Color(0xFF1C1B20),
            surfaceContainerHigh = Color(0xFF26242B),
        )
    } else {
        lightColorScheme(
            primary = Violet,
            onPrimary = Color.White,
            background = Color(0xFFF2F2F7),
            surface = Color(0xFFF2F2F7),
            surfaceContainer = Color.White,
            surfaceContainerHigh = Color.White,
        )
    }
    // This provides the [dark] argument, not the system setting, so readers of [LocalDarkTheme]
    // agree with the scheme even when a caller forces light or dark.
    CompositionLocalProvider(LocalDarkTheme provides dark) {
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

/** The theme and the language, applied together. */
@Composable
fun ScoutLocals(texts: Texts, dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Texts and layout direction are provided around [ScoutTheme], so the theme's content sees
    // both.
    CompositionLocalProvider(
        LocalTexts provides texts,
        // Compose mirrors `start`/`end` for us, given the layout direction.
        LocalLayoutDirection provides
            if (texts.language.rightToLeft) LayoutDirection.Rtl else LayoutDirection.Ltr,
    ) {
        ScoutTheme(dark, content)
    }
}
