/*
 * Shows a live camera preview in a Compose screen, reads barcodes from its frames with ML Kit and
 * hands the first string that passes tokenFromUrl to onToken. QrScanView holds the preview view, a
 * single-thread analysis executor and a found flag across recompositions. It starts bindScanner
 * once, and bindScanner's callback feeds each decoded string through tokenFromUrl. The found flag
 * keeps later frames from reporting again, and the executor is shut down when the screen leaves
 * composition.
 */
package com.weldaza.guest.ui

import android.content.Context
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executor
import java.util.concurrent.Executors

@Composable
fun QrScanView(onToken: (String) -> Unit, onCancel: () -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val previewView = remember { PreviewView(ctx) }
    val analysisExec = remember { Executors.newSingleThreadExecutor() }
    // Analysis keeps producing frames after a match, so this flag ensures onToken fires at most
    // once per composition of this screen.
    val found = remember { mutableStateOf(false) }

    // Keyed on Unit so recomposition does not rebind the camera; it runs once when the composable
    // enters composition.
    LaunchedEffect(Unit) {
        bindScanner(ctx, owner, previewView, analysisExec) { text ->
            if (!found.value) {
                val token = tokenFromUrl(text)
                if (token != null) {
                    found.value = true
                    onToken(token)
                }
            }
        }
    }
    // Releases the analysis thread on dispose; the camera use cases themselves stay tied to
    // owner's lifecycle.
    DisposableEffect(Unit) {
        onDispose { analysisExec.shutdown() }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Scan the hotel QR", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(4.dp))
        Text(
            "Point your camera at the WeldaZa QR shown at reception.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(10.dp))
        AndroidView(factory = { previewView }, modifier = Modifier.weight(1f).fillMaxWidth())
        Spacer(Modifier.height(10.dp))
        OutlinedButton(onClick = onCancel, modifier = Modifier.fillMaxWidth()) {
            Text("Stop scanning")
        }
    }
}

fun tokenFromUrl(raw: String?): String? {
    var t = (raw ?: "").trim()
    if (t.isEmpty()) return null
    val ai = t.indexOf("/a/")
    if (ai >= 0) t = t.substring(ai + 3)
    t = t.substringBefore('?').substringBefore('#').trim('/')
    // A valid token has three dot-separated parts -> exactly two dots
    val dots = t.count { it == '.' }
    return if (dots == 2 && !t.contains(' ')) t else null
}

/**
 * Waits for the process camera provider, then binds a back-camera preview and a frame analyzer to
 * owner, passing each decoded raw barcode value to onText.
 */
@Suppress("DEPRECATION")
private fun bindScanner(
    ctx: Context,
    owner: LifecycleOwner,
    previewView: PreviewView,
    exec: Executor,
    onText: (String) -> Unit
) {
    val scanner = BarcodeScanning.getClient()
    val providerFuture = ProcessCameraProvider.getInstance(ctx)
    // The listener runs on the main executor because CameraX binding calls must be made on the
    // main thread.
    providerFuture.addListener({
        val provider = providerFuture.get()
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(previewView.surfaceProvider)

        // KEEP_ONLY_LATEST drops frames that arrive while one is still being scanned, so only the
        // newest waits.
        val analyzer = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        analyzer.setAnalyzer(exec) { imageProxy: ImageProxy ->
            val media = imageProxy.image
            // Each ImageProxy must be closed or CameraX stops delivering frames, so both the
            // no-image path and the scan completion close it.
            if (media == null) { imageProxy.close(); return@setAnalyzer }
            val image = InputImage.fromMediaImage(media, imageProxy.imageInfo.rotationDegrees)
            scanner.process(image)
                .addOnSuccessListener { barcodes: List<Barcode> ->
                    val first = barcodes.firstOrNull {
                        // Any barcode with a raw value matches, so non-URL codes also reach onText
                        // and are filtered later by tokenFromUrl.
                        it.valueType == Barcode.TYPE_URL || it.rawValue != null
                    }
                    first?.rawValue?.let { onText(it) }
                }
                .addOnCompleteListener { imageProxy.close() }
        }

        val selector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK).build()
        try {
            // Clearing earlier bindings first lets this bind succeed when the screen is shown
            // again.
            provider.unbindAll()
            provider.bindToLifecycle(owner, selector, preview, analyzer)
        } catch (_: Exception) {
            // Binding failure only shows a message; no retry is made and onCancel is not called.
            Toast.makeText(ctx, "Could not start the camera.", Toast.LENGTH_LONG).show()
        }
    }, ContextCompat.getMainExecutor(ctx))
}
