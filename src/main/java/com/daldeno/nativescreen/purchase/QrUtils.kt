package com.daldeno.nativescreen.purchase

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.ByteMatrix
import com.google.zxing.qrcode.encoder.Encoder
import kotlin.math.min

/**
 * The payment QR, drawn as the account screen draws its login QR: white modules on a transparent
 * square, the three finder patterns as rounded accent squares, a 4-module quiet zone, and the
 * largest whole number of pixels per module that fits size. PurchaseFlow reaches it by reflection
 * (INSTANCE, createQrBitmap), so it stays a public object.
 */
object QrUtils {
    private const val ACCENT = 0xFFF5AD11.toInt()

    /** Throws when the text cannot be encoded; PurchaseFlow reports that to the user. */
    fun createQrBitmap(text: String, size: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.TRANSPARENT)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

        val matrix = Encoder.encode(text, ErrorCorrectionLevel.M).matrix
        val quietZone = 4
        val scale = min(size / (matrix.width + quietZone * 2), size / (matrix.height + quietZone * 2)).coerceAtLeast(1)
        val offsetX = (size - (matrix.width + quietZone * 2) * scale) / 2 + quietZone * scale
        val offsetY = (size - (matrix.height + quietZone * 2) * scale) / 2 + quietZone * scale

        paint.color = Color.WHITE
        for (x in 0 until matrix.width) {
            for (y in 0 until matrix.height) {
                // Finder modules are drawn afterwards by drawFinder.
                if (matrix.get(x, y).toInt() != 1 || isFinderModule(matrix, x, y)) continue
                val left = (offsetX + x * scale).toFloat()
                val top = (offsetY + y * scale).toFloat()
                canvas.drawRect(left, top, left + scale, top + scale, paint)
            }
        }
        drawFinder(canvas, paint, offsetX, offsetY, scale, 0, 0)
        drawFinder(canvas, paint, offsetX, offsetY, scale, matrix.width - 7, 0)
        drawFinder(canvas, paint, offsetX, offsetY, scale, 0, matrix.height - 7)
        return bitmap
    }

    /** A 7-module accent outline, cleared inside, around a 3-module accent core. */
    private fun drawFinder(canvas: Canvas, paint: Paint, offsetX: Int, offsetY: Int, scale: Int, originX: Int, originY: Int) {
        val left = (offsetX + originX * scale).toFloat()
        val top = (offsetY + originY * scale).toFloat()
        val outer = RectF(left, top, left + 7f * scale, top + 7f * scale)
        paint.color = ACCENT
        canvas.drawRoundRect(outer, 2.4f * scale, 2.4f * scale, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        canvas.drawRoundRect(RectF(outer).apply { inset(1f * scale, 1f * scale) }, 1.7f * scale, 1.7f * scale, paint)
        paint.xfermode = null
        canvas.drawRoundRect(RectF(outer).apply { inset(2f * scale, 2f * scale) }, 1.2f * scale, 1.2f * scale, paint)
    }

    /** Modules inside the 7x7 squares at top-left, top-right and bottom-left. */
    private fun isFinderModule(matrix: ByteMatrix, x: Int, y: Int): Boolean {
        fun inside(x0: Int, y0: Int) = x in x0..(x0 + 6) && y in y0..(y0 + 6)
        return inside(0, 0) || inside(matrix.width - 7, 0) || inside(0, matrix.height - 7)
    }
}
