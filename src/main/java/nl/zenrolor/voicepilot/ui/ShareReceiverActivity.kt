/*
 * Receives ACTION_SEND shares, sorts them by MIME type into image, vCard or plain text, and reads
 * streamed content with byte caps into a SharedContent. Each new intent first clears
 * PendingShareDraft and replaces the observable `current`. A supported result is stored in
 * PendingShareDraft, NativeShellActivity is started, and this activity finishes. An unsupported
 * result is rendered by ShareReceiverScreen, whose cancel action clears the draft and closes the
 * activity.
 */
package nl.zenrolor.voicepilot.ui

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream

/**
 * Native share intake: accepts image, vCard and text shares, reads and
 * filters them, then hands the result off to [NativeShellActivity] via
 * [PendingShareDraft]. Unsupported shares show [ShareReceiverScreen].
 */
class ShareReceiverActivity : ComponentActivity() {

    /**
     * Compose state, so a later share from onNewIntent recomposes the screen; it starts as an
     * empty unsupported placeholder.
     */
    private var current: SharedContent by mutableStateOf(SharedContent(SharedKind.Unsupported, "", false))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Cleared before reading, so an unsupported share never leaves an earlier draft behind.
        PendingShareDraft.clear()
        current = readShare(intent)

        if (current.isSupported) {
            handoff(current)
        } else {
            setContent {
                ZenrolorTheme {
                    ShareReceiverScreen(
                        shared = current,
                        onContinue = { handoff(current) },
                        onCancel = {
                            PendingShareDraft.clear()
                            finish()
                        },
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Makes later getIntent calls see this share rather than the one that launched the
        // activity.
        setIntent(intent)
        PendingShareDraft.clear()
        current = readShare(intent)
        if (current.isSupported) {
            handoff(current)
        }
    }

    private fun readShare(intent: android.content.Intent?): SharedContent {
        // Any other action, including ACTION_SEND_MULTIPLE, or a null intent, is unsupported.
        if (intent == null || intent.action != android.content.Intent.ACTION_SEND) {
            return SharedContent(SharedKind.Unsupported, "", false)
        }
        val mimeType = intent.type

        // The order is image, then vCard, then text, so a MIME type accepted by both image and
        // vCard intake takes the image path.
        if (SharedIntake.acceptsImage(mimeType)) {
            val bytes = readImageStream(intent)
                ?: return SharedContent(SharedKind.Unsupported, "", false)
            return SharedIntake.fromImage(bytes)
        }

        if (VCardIntake.accepts(mimeType)) {
            // A stream or clip item takes priority; otherwise EXTRA_TEXT is used only if its UTF-8
            // size fits MAX_READ_BYTES, and a null result is parsed as an empty string.
            val raw = if (intent.hasExtra(android.content.Intent.EXTRA_STREAM)
                || (intent.clipData?.itemCount ?: 0) > 0
            ) {
                readVcardStream(intent)
            } else {
                intent.getStringExtra(android.content.Intent.EXTRA_TEXT)
                    ?.takeIf { it.toByteArray(Charsets.UTF_8).size <= VCardIntake.MAX_READ_BYTES }
            }
            return VCardIntake.toShared(VCardIntake.parse(raw.orEmpty()))
        }

        // Both the parsed content and its upload payload come from the same EXTRA_TEXT and MIME
        // type.
        val shared = intent.getStringExtra(android.content.Intent.EXTRA_TEXT)
        return SharedIntake.parse(shared, mimeType).copy(
            upload = SharedIntake.uploadText(shared, mimeType),
        )
    }

    private fun readImageStream(intent: android.content.Intent): ByteArray? {
        // EXTRA_STREAM is tried first, then the first clip item.
        val uri = intent.getParcelableExtra<Parcelable>(android.content.Intent.EXTRA_STREAM) as? Uri
            ?: intent.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
            ?: return null

        // Only content URIs are read; a file or any other scheme gives null.
        if (uri.scheme != "content") {
            return null
        }

        // Exceptions while opening or reading become null, as does a null stream.
        return runCatching {
            contentResolver.openInputStream(uri)?.use { input ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(16_384)
                var totalRead = 0
                var bytesRead = input.read(chunk)
                while (bytesRead >= 0) {
                    totalRead += bytesRead
                    // The total is checked before writing, so with 16,384-byte chunks at most one
                    // chunk past the cap is read and none of it is buffered.
                    if (totalRead > SharedIntake.MAX_IMAGE_BYTES) {
                        // Returns only from the use block, so the stream is still closed.
                        return@use null
                    }
                    buffer.write(chunk, 0, bytesRead)
                    bytesRead = input.read(chunk)
                }
                buffer.toByteArray()
            }
        }.getOrNull()
    }

    private fun readVcardStream(intent: android.content.Intent): String? {
        val uri = intent.getParcelableExtra<Parcelable>(android.content.Intent.EXTRA_STREAM) as? Uri
            ?: intent.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
            ?: return null
        if (uri.scheme != "content") return null
        return runCatching {
            contentResolver.openInputStream(uri)?.use { input ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(8 * 1024)
                var total = 0
                var read = input.read(chunk)
                while (read >= 0) {
                    total += read
                    // The same cap pattern as for images, using 8 KiB chunks.
                    if (total > VCardIntake.MAX_READ_BYTES) return@use null
                    buffer.write(chunk, 0, read)
                    read = input.read(chunk)
                }
                // Decoding of the raw bytes is left to VCardIntake.
                VCardIntake.decodeBytes(buffer.toByteArray())
            }
        }.getOrNull()
    }

    private fun handoff(shared: SharedContent) {
        if (!shared.isSupported) return

        PendingShareDraft.set(shared)

        // NEW_TASK together with CLEAR_TOP reuses an existing shell activity and removes any
        // activities above it.
        val openApp = android.content.Intent(this, NativeShellActivity::class.java)
            .addFlags(
                android.content.Intent.FLAG_ACTIVITY_NEW_TASK or
                    android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
        startActivity(openApp)
        // Finishing keeps the receiver out of the back stack once the handoff is done.
        finish()
    }
}
