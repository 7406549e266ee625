// Stand-in for the ML Kit code scanner (play-services-code-scanner): the real scanner needs a
// camera and Play services. It "scans" the payload the system property `zenrolor.scan.payload`
// holds and fails when none is set, as the real scanner fails when it cannot scan.
package com.google.mlkit.vision.codescanner

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource

class GmsBarcodeScannerOptions private constructor(val formats: List<Int>) {
    class Builder {
        private var formats = listOf(Barcode.FORMAT_ALL_FORMATS)

        fun setBarcodeFormats(format: Int, vararg more: Int): Builder = apply { formats = listOf(format) + more.toList() }

        fun build(): GmsBarcodeScannerOptions = GmsBarcodeScannerOptions(formats)
    }
}

class GmsBarcodeScanner internal constructor(private val options: GmsBarcodeScannerOptions) {
    fun startScan(): Task<Barcode> {
        val payload = System.getProperty("zenrolor.scan.payload")
            ?: return Tasks.forException(IllegalStateException("no code scanned"))
        // The payload is treated as a QR code when QR is among the requested formats.
        val format = if (Barcode.FORMAT_QR_CODE in options.formats) Barcode.FORMAT_QR_CODE else options.formats.first()
        return Tasks.forResult(Barcode(ScannedSource(payload, format)))
    }
}

object GmsBarcodeScanning {
    /**
     * Context is ignored here, whereas ML Kit's client needs it to show its scanner.
     */
    fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = GmsBarcodeScanner(options)
}

/** A scanned text code: raw value and format, no structured content. */
private class ScannedSource(private val raw: String, private val format: Int) : BarcodeSource {
    override fun getFormat(): Int = format
    /**
     * Always TEXT here, whereas ML Kit reports the parsed type, such as URL.
     */
    override fun getValueType(): Int = Barcode.TYPE_TEXT
    override fun getBoundingBox(): Rect? = null
    override fun getCalendarEvent(): Barcode.CalendarEvent? = null
    override fun getContactInfo(): Barcode.ContactInfo? = null
    override fun getDriverLicense(): Barcode.DriverLicense? = null
    override fun getEmail(): Barcode.Email? = null
    override fun getGeoPoint(): Barcode.GeoPoint? = null
    override fun getPhone(): Barcode.Phone? = null
    override fun getSms(): Barcode.Sms? = null
    override fun getUrl(): Barcode.UrlBookmark? = null
    override fun getWifi(): Barcode.WiFi? = null
    override fun getDisplayValue(): String = raw
    override fun getRawValue(): String = raw
    override fun getRawBytes(): ByteArray = raw.toByteArray(Charsets.UTF_8)
    override fun getCornerPoints(): Array<Point>? = null
}
