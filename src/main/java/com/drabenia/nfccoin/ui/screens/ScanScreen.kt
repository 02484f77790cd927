package com.drabenia.nfccoin.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.drabenia.nfccoin.ui.UiState
import com.drabenia.nfccoin.ui.components.BottomActions
import com.drabenia.nfccoin.ui.components.MessageBanner
import com.drabenia.nfccoin.ui.components.SecondaryButton
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

// Pantalla de escaneo: camara en vivo y lectura de un QR con ML Kit.
@Composable
fun ScanScreen(
    state: UiState,
    onScanned: (String) -> Unit, // el texto crudo del QR
    onManual: (() -> Unit)?, // "introducir direccion a mano"
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    title: String = "ACCEDER",
    hint: String = "Apunta al codigo del cartel del evento",
    manualLabel: String = "INTRODUCIR CÓDIGO QR",
) {
    val context = LocalContext.current
    // The initial check avoids showing the system dialog when permission is already granted; it is
    // remembered, not re-checked on recomposition.
    var tienePermiso by remember { mutableStateOf(tienePermisoCamara(context)) }
    var permisoDenegado by remember { mutableStateOf(false) }

    // Lanzador para el dialogo de concesion de permiso: al lanzarlo, Android muestra
    // el cartel oficial; el resultado llega aqui pasandonos su grant como boolean.
    val launcherPermiso = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { concedido ->
        tienePermiso = concedido
        // permisoDenegado stays false until the dialog answers, so the banner shows the waiting
        // text instead of the error.
        permisoDenegado = !concedido
    }

    // Keyed on Unit, the request is made once each time the screen enters composition.
    LaunchedEffect(Unit) {
        if (!tienePermiso) launcherPermiso.launch(Manifest.permission.CAMERA)
    }

    // Colores del fondo del visor (se leen aqui porque drawBehind no es @Composable).
    val fondoA = MaterialTheme.colorScheme.surface
    val fondoB = MaterialTheme.colorScheme.surfaceVariant

    // Bloque Compose (@Composable) para estructurar lo que se ve
    Column(
        modifier = modifier.fillMaxSize().padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.headlineMedium,
        )
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {

            // ——— VISOR ———
            // Region 1: Encuadre + Recorte
            Box(
                // El Box ocupa el espacio sobrante, recorta las esquinas y pinta el fondo.
                modifier = Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(28.dp))
                    // Dibuja las rayas diagonales como fondo del Box.
                    .drawBehind { rayas(fondoA, fondoB) },
                contentAlignment = Alignment.Center,
            ) {
                // Solo pintamos la camara si ya tenemos permiso
                if (tienePermiso) {
                    // CameraPreview is composed only after permission is granted; if tienePermiso
                    // turns false it is removed and its onDispose releases the scanner and the
                    // thread.
                    CameraPreview(
                        scanGeneration = state.scanGeneration, // Permitir leer otro QR
                        onScanned = onScanned,
                    )
                }
                // Region 2: Marco
                Box(
                    modifier = Modifier.fillMaxWidth(0.55f).aspectRatio(1f)
                        .border(3.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(28.dp)),
                )
                // Region 3: Etiqueta
                Text(
                    text = hint,
                    modifier = Modifier.align(Alignment.BottomCenter)
                        .padding(start = 12.dp, end = 12.dp, bottom = 12.dp)
                        // Fondo redondeado y un poco de aire alrededor del texto
                        .background(
                            MaterialTheme.colorScheme.background,
                            RoundedCornerShape(50),
                        )
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = 18.sp),
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onBackground,
                )

            }

            // Mensaje de error y de estado
            state.error?.let { MessageBanner(text = it, isError = true) }

            // Feedback is shown below any error, and both can appear at once.
            state.scanFeedback?.let {
                MessageBanner(text = it.message, tone = it.tone)
            }

            // Aviso mientras no haya permiso de camara
            if (!tienePermiso) MessageBanner(
                text = if (permisoDenegado)
                    "Sin permiso de camara no se puede leer el codigo. " +
                            "Se puede dar de alta el terminal escribiendo la direccion."
                else "Pidiendo permiso para usar la camara...",
                isError = permisoDenegado,
            )
        }

        // Acciones (Volver)
        BottomActions {
            // Opcion de escribir la clave a mano como alternativa al QR
            onManual?.let {
                // The manual entry button appears only when a non-null onManual is passed.
                SecondaryButton(manualLabel, it)
            }
            SecondaryButton("VOLVER", onBack)
        }
    }
}

// Camara en vivo + ML Kit. Cada frame lo recibe [analiza]; CameraX ata la camara
// al LifecycleOwner.
@Composable
private fun CameraPreview(
    scanGeneration: Int,
    onScanned: (String) -> Unit,
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // ML Kit
    val scanner = remember { BarcodeScanning.getClient() }
    // Garantiza que no se leera dos veces el mismo QR (porque onScanned se ejecuta tantas veces se lea el QR y el navigate del viewmodel es impreciso.)
    val yaLeido = remember { AtomicBoolean(false) }
    // Hilo secundario para analizar los frames; se cierra en onDispose.
    val analisis = remember { Executors.newSingleThreadExecutor() }

    // This also runs on first composition, where resetting an already false flag changes nothing;
    // after that, each new scanGeneration re-enables one more read.
    LaunchedEffect(scanGeneration) { yaLeido.set(false) } // Cuando el estado de scan cambie volvemos a permitir leer un nuevo QR
    // Keyed on Unit, this cleanup runs only when CameraPreview leaves composition, for example
    // when the screen is closed.
    DisposableEffect(Unit) { // Limpieza al destruir el Composable
        onDispose {
            scanner.close() // Cierra ML Kit.
            analisis.shutdown() // Libera el hilo.
        }
    }

    // factory runs once, so this camera setup, and the onScanned captured inside it, keep the
    // values from the first composition.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx -> // Runs ONLY ONCE
            val previewView = PreviewView(ctx)
            previewView.scaleType = PreviewView.ScaleType.FILL_CENTER

            // Asincrono: pide la referencia a la camara a Android y espera.
            val proveedorFuture = ProcessCameraProvider.getInstance(ctx)

            // Le decimos a la referencia _que hacer cuando resuelva_.
            proveedorFuture.addListener({
                // Ahora que es Disponible, la obtenemos (la guardamos en la variable)
                val proveedor = proveedorFuture.get()

                val preview = Preview.Builder().build()
                preview.surfaceProvider = previewView.surfaceProvider

                // KEEP_ONLY_LATEST Significa que descarta todo lo que haya en cola excepto el ultimo, nunca queremos leer
                // frames tarde.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()

                // Cada frame es un objeto unico, con su imagen exacta ligada a sus metadatos.
                analysis.setAnalyzer(analisis) { proxy -> analiza(proxy, scanner, yaLeido, onScanned) } // Le enviamos que hacer.

                // runCatching para que un fallo al enlazar la camara no rompa la aplicacion
                runCatching {
                    // ProcessCameraProvider is shared across the process, so earlier use cases are
                    // unbound first to avoid a conflicting bind. If binding fails, runCatching
                    // swallows it and only the striped background shows.
                    proveedor.unbindAll()
                    // Binding to the owner makes the camera start and stop with the screen's
                    // lifecycle.
                    proveedor.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
                }
                // El listener se ejecuta en el hilo principal
            }, ContextCompat.getMainExecutor(ctx))
            previewView // devolvemos la vista que muestra AndroidView
        },
    )
}

/** Pasa un frame a ML Kit y avisa con el primer QR leido. El frame se cierra siempre. */
private fun analiza(proxy: ImageProxy, scanner: BarcodeScanner, yaLeido: AtomicBoolean, onScanned: (String) -> Unit) {
    // Sin imagen, cerramos el frame y salimos
    val media = proxy.image ?:
    return proxy.close()
    // Si ya se leyo un QR, descartamos el frame
    if (yaLeido.get()) return proxy.close()
    // Imagen para ML Kit con la rotacion del frame
    val imagen = InputImage.fromMediaImage(media, proxy.imageInfo.rotationDegrees)
    // The frame must stay open until ML Kit finishes, because the InputImage reads the proxy's
    // buffer. With KEEP_ONLY_LATEST no new frame reaches the analyzer until this one is closed.
    scanner.process(imagen) // La lectura ocurre aqui
        // Asincrono: pueden llegar varios frames con el mismo QR, por eso el condicional yaLeido.
        .addOnSuccessListener { codes ->
            codes.firstOrNull { it.format == Barcode.FORMAT_QR_CODE }?.rawValue?.let { raw ->
                if (yaLeido.compareAndSet(false, true)) onScanned(raw)
            }
        }
        // Cerramos el frame al terminar, haya exito o no
        .addOnCompleteListener { proxy.close() }
}


/** Fondo del visor: color liso con rayas diagonales. */
private fun DrawScope.rayas(fondoA: Color, fondoB: Color) {
    // Fondo liso
    drawRect(color = fondoA)

    val separacion = 20.dp.toPx()
    // With centres 20 dp apart and 10 dp thick strokes, stripes and gaps are each 10 dp wide.
    val grosor = 10.dp.toPx()

    // Each line rises from (x, height) to (x + height, 0), so starting at -height makes the first
    // line end exactly at the top-left corner and leaves no bare corner.
    var x = -size.height // Empieza fuera del Box para cubrir la esquina
    // A line whose start is already past the width would fall fully outside the Box, so the loop
    // stops there.
    while (x < size.width) { // Hasta verse mas alla del ancho
        drawLine( // Comando de dibujo de linea del Drawscope de Canvas
            color = fondoB,
            start = Offset(x, size.height), // Punto de inicio y final
            end = Offset(x + size.height, 0f),
            strokeWidth = grosor,
        )
        // Dividing by 0.7071 (cos 45°) turns the perpendicular gap into a horizontal step: 20 dp
        // apart between stripes needs a step of about 28.3 dp along x.
        x += separacion / 0.7071f // Paso horizontal para rayas a 45 grados separadas por 'separacion'
    }
}

// Primera comprobacion de permiso
private fun tienePermisoCamara(context: Context) = ContextCompat.checkSelfPermission(
    context, Manifest.permission.CAMERA,
) == PackageManager.PERMISSION_GRANTED
