/*
 * Callback that opens the system photo picker, limited to images; the chosen Uri, or null, arrives
 * through the launcher's own result callback.
 */
package nl.zenrolor.voicepilot.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

internal class ContactImagePick(
    private val pick: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) : () -> Unit {
    override fun invoke() {
        pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}
