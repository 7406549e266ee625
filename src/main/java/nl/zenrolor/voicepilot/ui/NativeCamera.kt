package nl.zenrolor.voicepilot.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Cameraopname voor een composable. Geeft een actie terug die zo nodig eerst de
 * cameratoestemming vraagt (systeem-dialoog) en daarna per aanroep een foto-preview
 * opneemt. Een `SecurityException` (cameratoestemming ontbreekt) of een ontbrekende
 * camera-app komt als melding via `onError` i.p.v. als crash.
 */
@Composable
fun rememberNativeCamera(
    onImage: (Bitmap?) -> Unit,
    onError: (String) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    val capture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview(), onImage)
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // Calls the top-level helper, not the local function below, so granting permission goes
        // straight to capture without checking again.
        if (it) openCamera(capture, onError)
        else onError("Geen cameratoestemming. Je kunt ook een foto kiezen.")
    }
    // Recreated on each recomposition, so the returned reference always captures the current
    // context and launchers.
    fun openCamera() {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        // Permission is checked on every call, so revoking it in settings later leads back to the
        // request dialog.
        if (granted) openCamera(capture, onError) else permission.launch(Manifest.permission.CAMERA)
    }
    return ::openCamera
}

private fun openCamera(capture: ManagedActivityResultLauncher<Void?, Bitmap?>, onError: (String) -> Unit) {
    // launch can still throw when the permission is revoked meanwhile or no activity handles the
    // capture intent; both become messages through onError instead of crashes.
    try {
        capture.launch(null)
    } catch (_: SecurityException) {
        onError("Cameratoestemming ontbreekt. Geef toestemming via de app-instellingen.")
    } catch (_: ActivityNotFoundException) {
        onError("Geen camera-app beschikbaar op dit toestel.")
    }
}
