/*
 * Builds the app's Material 3 theme from fixed values: a dark color scheme (the default), a light
 * one, a shape set, and a typography where every style uses the Inter family with the tnum
 * feature. CoinNfcTheme picks the scheme from its darkTheme flag. That flag defaults to
 * ThemeMode.dark, so a composition that reads it recomposes when the preference is toggled. The
 * same flag is published through LocalDarkTheme, so descendants can branch on the mode without
 * comparing colors. Shapes and typography are shared by both modes; only the colors differ.
 */
package com.drabenia.nfccoin.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenia.nfccoin.R

// Tokens de color del tema.
// Acento rojo: InstantapRed como relleno; InstantapRedText como tinte claro de acento.

val InstantapRed = Color(0xFFE70D6B)                // acento principal (primary)
/**
 * Used in the dark scheme as both onPrimaryContainer and inversePrimary; the light scheme repeats
 * the same hex value literally as its inversePrimary.
 */
private val InstantapRedText = Color(0xFFF27BAB)    // tinte claro del acento
/**
 * Only the dark scheme uses this as primaryContainer; the light scheme has its own pale pink
 * container.
 */
private val InstantapRedDim = Color(0xFF2C0215)     // acento apagado (primaryContainer)

// ── Dark (por defecto) ───────────────────────────────────────────────
private val Black = Color(0xFF0A0A0A)
/**
 * An off-white distinct from Color.White: onPrimary in both schemes uses Color.White, while
 * onBackground, onSurface and inverseSurface in the dark scheme use this value.
 */
private val White = Color(0xFFF5F5F5)
/**
 * Together with SurfaceHigh and Black, this gives the dark scheme only three surface levels.
 * Surface fills surface, surfaceContainer and surfaceContainerLow.
 */
private val Surface = Color(0xFF171717)
/**
 * Shared by surfaceVariant, surfaceBright, surfaceContainerHigh and surfaceContainerHighest, so
 * those four roles look identical in dark mode.
 */
private val SurfaceHigh = Color(0xFF242424)
/**
 * Fills outlineVariant, the faint divider role; Border below is the stronger outline.
 */
private val Hairline = Color(0xFF2E2E2E)
private val Border = Color(0xFF737373)
/**
 * Secondary text and icons: onSurfaceVariant in the dark scheme.
 */
private val Muted = Color(0xFFA3A3A3)

/**
 * Public so screens can use it directly. It is also re-exported as MoneyGreen, which therefore
 * stays dark-scheme green even in light mode.
 */
val OkGreen = Color(0xFF2FD07A)
private val OkGreenText = Color(0xFF5BE39A)      // tinte para íconos/texto sobre el contenedor verde
private val OkGreenContainer = Color(0xFF12321F)

/**
 * Private, but reachable as MoneyRed, which likewise keeps the dark-scheme value in light mode.
 */
private val FailRed = Color(0xFFFF5A5F)
private val FailRedText = Color(0xFFFF8A8D)      // tinte para íconos/texto en error
private val FailRedContainer = Color(0xFF3A1214)

/**
 * Serves as both tertiary and onTertiaryContainer, so content on the orange container is drawn in
 * the same orange as tertiary fills.
 */
private val WarnOrange = Color(0xFFFF8A1F)
private val WarnOrangeContainer = Color(0xFF2E1A08)

/**
 * Transparent surfaceTint stops Material 3 from blending primary into elevated surfaces. Elevation
 * is instead expressed only through the surface container roles below.
 */
private val InstantapColors = darkColorScheme(
    primary = InstantapRed,
    onPrimary = Color.White,
    primaryContainer = InstantapRedDim,
    onPrimaryContainer = InstantapRedText,
    inversePrimary = InstantapRedText,
    secondary = OkGreen,
    onSecondary = Black,
    secondaryContainer = OkGreenContainer,
    onSecondaryContainer = OkGreenText,
    tertiary = WarnOrange,
    onTertiary = Black,
    tertiaryContainer = WarnOrangeContainer,
    onTertiaryContainer = WarnOrange,
    background = Black,
    onBackground = White,
    surface = Surface,
    onSurface = White,
    surfaceVariant = SurfaceHigh,
    onSurfaceVariant = Muted,
    surfaceTint = Color.Transparent,
    inverseSurface = White,
    inverseOnSurface = Black,
    error = FailRed,
    onError = Black,
    errorContainer = FailRedContainer,
    onErrorContainer = FailRedText,
    outline = Border,
    outlineVariant = Hairline,
    scrim = Color.Black,
    // Superficies escalonadas: lowest/dim → low/container → high/highest/bright.
    surfaceBright = SurfaceHigh,
    surfaceContainer = Surface,
    surfaceContainerHigh = SurfaceHigh,
    surfaceContainerHighest = SurfaceHigh,
    surfaceContainerLow = Surface,
    surfaceContainerLowest = Black,
    surfaceDim = Black,
)

// ── Light (claro) ────────────────────────────────────────────────────
private val InstantapLightColors = lightColorScheme(
    primary = Color(0xFFC20A59),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFDEBF2),
    onPrimaryContainer = Color(0xFF9C0848),
    inversePrimary = Color(0xFFF27BAB),
    secondary = Color(0xFF0F7A3D),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE3F4EA),
    onSecondaryContainer = Color(0xFF0F7A3D),
    tertiary = Color(0xFFB34700),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFF1E5),
    onTertiaryContainer = Color(0xFFB34700),
    background = Color(0xFFF5F5F5),
    onBackground = Color(0xFF0A0A0A),
    surface = Color.White,
    onSurface = Color(0xFF0A0A0A),
    surfaceVariant = Color(0xFFEBEBEB),
    onSurfaceVariant = Color(0xFF525252),
    surfaceTint = Color.Transparent,
    inverseSurface = Color(0xFF0A0A0A),
    inverseOnSurface = Color(0xFFF5F5F5),
    error = Color(0xFFC2261C),
    onError = Color.White,
    errorContainer = Color(0xFFFBE7E5),
    onErrorContainer = Color(0xFFC2261C),
    outline = Color(0xFF808080),
    outlineVariant = Color(0xFFE0E0E0),
    scrim = Color.Black,
    surfaceBright = Color.White,
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color(0xFFEBEBEB),
    surfaceContainerHighest = Color(0xFFEBEBEB),
    surfaceContainerLow = Color.White,
    surfaceContainerLowest = Color.White,
    surfaceDim = Color(0xFFF5F5F5),
)

/** Modo oscuro/claro actual, provisto por [CoinNfcTheme]. */
val LocalDarkTheme = staticCompositionLocalOf { true }

/**
 * Inter, un archivo de fuente por peso: se declaran explícitos los pesos que
 * usa la escala tipográfica.
 */
val Inter = FontFamily(
    Font(R.font.inter_400, FontWeight.Normal),
    Font(R.font.inter_500, FontWeight.Medium),
    Font(R.font.inter_600, FontWeight.SemiBold),
    Font(R.font.inter_700, FontWeight.Bold),
    Font(R.font.inter_800, FontWeight.ExtraBold),
)

/** Alias de [OkGreen] para montos. */
val MoneyGreen = OkGreen

/** Alias de [FailRed] para montos. */
val MoneyRed = FailRed

/**
 * Corner radii grow from 8dp to 28dp across the five Material size slots and apply unchanged in
 * both color modes.
 */
val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(16.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

// Cifras tabulares.
private const val CIFRAS = "tnum"

// ── Escala tipográfica ─── todo lleva tnum para que los
// números no bailen. Pesos vía fontWeight de cada nivel.
private val BaseTypography = Typography(
    // Display: 60sp, extra-bold, -2sp.
    displayLarge = TextStyle(fontSize = 60.sp, fontWeight = FontWeight.ExtraBold,
        fontFamily = Inter, fontFeatureSettings = CIFRAS, letterSpacing = (-2).sp, lineHeight = 62.sp),
    // Título grande de pantalla: 40sp bold.
    displayMedium = TextStyle(fontSize = 40.sp, fontWeight = FontWeight.Bold,
        fontFamily = Inter, fontFeatureSettings = CIFRAS, lineHeight = 46.sp),
    // Títulos de card.
    headlineMedium = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.ExtraBold,
        fontFamily = Inter, fontFeatureSettings = CIFRAS, letterSpacing = (-0.6).sp, lineHeight = 34.sp),
    // Subtítulos grandes.
    titleLarge = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
        fontFamily = Inter, fontFeatureSettings = CIFRAS, lineHeight = 28.sp),
    // Texto de cuerpo grande.
    bodyLarge = TextStyle(fontSize = 18.sp,
        fontFamily = Inter, fontFeatureSettings = CIFRAS, lineHeight = 24.sp),
    // Etiquetas de botón 20sp bold.
    labelLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold,
        fontFamily = Inter, fontFeatureSettings = CIFRAS, lineHeight = 24.sp),
    // Labels pequeños.
    labelMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium,
        fontFamily = Inter, fontFeatureSettings = CIFRAS, lineHeight = 18.sp),
)

/** Cada estilo del [Typography] base con Inter + tnum (fontFeatureSettings no
 *  se setea a nivel de familia, sólo por estilo). */
private fun TextStyle.inter(): TextStyle = copy(fontFamily = Inter, fontFeatureSettings = CIFRAS)

/**
 * BaseTypography sets only seven of the fifteen styles; the other eight come from Material 3
 * defaults. Passing every slot through inter() gives all fifteen the Inter family and tnum. For
 * example, bodyMedium keeps its default size and weight but switches family. The seven explicit
 * styles already carry both settings, so for them inter() yields the same values.
 */
private val AppTypography = Typography(
    displayLarge = BaseTypography.displayLarge.inter(),
    displayMedium = BaseTypography.displayMedium.inter(),
    displaySmall = BaseTypography.displaySmall.inter(),
    headlineLarge = BaseTypography.headlineLarge.inter(),
    headlineMedium = BaseTypography.headlineMedium.inter(),
    headlineSmall = BaseTypography.headlineSmall.inter(),
    titleLarge = BaseTypography.titleLarge.inter(),
    titleMedium = BaseTypography.titleMedium.inter(),
    titleSmall = BaseTypography.titleSmall.inter(),
    bodyLarge = BaseTypography.bodyLarge.inter(),
    bodyMedium = BaseTypography.bodyMedium.inter(),
    bodySmall = BaseTypography.bodySmall.inter(),
    labelLarge = BaseTypography.labelLarge.inter(),
    labelMedium = BaseTypography.labelMedium.inter(),
    labelSmall = BaseTypography.labelSmall.inter(),
)

/**
 * Wrap screen content in this. Passing darkTheme explicitly overrides the saved preference for
 * that subtree without changing ThemeMode.
 */
@Composable
fun CoinNfcTheme(
    darkTheme: Boolean = ThemeMode.dark,
    content: @Composable () -> Unit,
) {
    // Chooses one of the two prebuilt schemes; no dynamic or wallpaper-based color is used.
    val colorScheme = if (darkTheme) InstantapColors else InstantapLightColors
    // LocalDarkTheme is a static composition local, so a changed value recomposes the whole
    // provided subtree rather than only its readers. That fits a flag that changes rarely. It is
    // provided outside MaterialTheme so the content sees both the flag and the matching scheme.
    CompositionLocalProvider(LocalDarkTheme provides darkTheme) {
        // All three theme parts are the file's fixed values, so the theme differs between calls
        // only through colorScheme.
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = AppShapes,
            typography = AppTypography,
            content = content,
        )
    }
}
