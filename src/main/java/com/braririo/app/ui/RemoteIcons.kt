/*
 * Fetches a remote logo, decodes it as SVG or a regular image, caches the bitmap by trimmed URL
 * and shows it on an ImageView. bind tags the view with the key and paints at once on a cache hit;
 * otherwise it decodes on a new background thread and posts the result back to the view. The tag
 * check after posting keeps a late result from overwriting a view since bound to another URL.
 */
package com.braririo.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.LruCache
import android.widget.ImageView
import com.caverock.androidsvg.SVG
import com.braririo.app.R
import com.braririo.app.data.CatalogApi
import kotlin.concurrent.thread
import okhttp3.Request

/** Load server SVG/PNG logo onto an ImageView. */
object RemoteIcons {
    /**
     * sizeOf is not overridden, so the limit is 48 bitmaps whatever their byte size.
     */
    private val cache = object : LruCache<String, Bitmap>(48) {}

    fun bind(view: ImageView, url: String, cornerDp: Float, topOnly: Boolean = false, crop: Boolean = true) {
        val key = url.trim()
        if (key.isEmpty()) return
        // Set before the cache lookup, so a pending load for an earlier URL sees a different tag
        // and skips painting.
        view.setTag(R.id.tag_remote_icon, key)
        cache.get(key)?.let {
            paint(view, it, cornerDp, topOnly, crop)
            return
        }
        // Read now, before leaving the view's thread; before layout these are zero, which
        // decodeSvg treats as no hint.
        val hintW = view.width
        val hintH = view.height
        thread(name = "braririo-icon") {
            // A failed request, an exception or an undecodable body gives null, leaving the view
            // and the cache untouched.
            val bmp = decode(key, hintW, hintH) ?: return@thread
            cache.put(key, bmp)
            view.post {
                if (view.getTag(R.id.tag_remote_icon) == key) {
                    paint(view, bmp, cornerDp, topOnly, crop)
                }
            }
        }
    }

    private fun paint(view: ImageView, bmp: Bitmap, cornerDp: Float, topOnly: Boolean, crop: Boolean) {
        view.setImageBitmap(bmp)
        view.scaleType = if (crop) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
        if (cornerDp > 0f) {
            if (topOnly) PzIcons.roundTop(view, cornerDp) else PzIcons.round(view, cornerDp)
        }
    }

    private fun decode(url: String, hintW: Int, hintH: Int): Bitmap? =
        try {
            val req = Request.Builder().url(url).get().build()
            CatalogApi.http.newCall(req).execute().use { res ->
                if (!res.isSuccessful) return null
                val bytes = res.body?.bytes() ?: return null
                val isSvg = res.header("Content-Type")?.contains("svg", ignoreCase = true) == true ||
                    url.substringBefore('?').endsWith(".svg", ignoreCase = true)
                if (isSvg) decodeSvg(bytes, hintW, hintH) else BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        } catch (e: Exception) {
            null
        }

    private fun decodeSvg(bytes: ByteArray, hintW: Int, hintH: Int): Bitmap {
        val svg = SVG.getFromString(bytes.toString(Charsets.UTF_8))
        var vbW = svg.documentWidth
        var vbH = svg.documentHeight
        if (vbW <= 0f || vbH <= 0f) {
            svg.documentViewBox?.let { vb ->
                if (vb.width() > 0f && vb.height() > 0f) {
                    vbW = vb.width()
                    vbH = vb.height()
                }
            }
        }
        // Example: with no document size, no usable viewBox and hints of 0, the bitmap is 160 by
        // 160.
        if (vbW <= 0f || vbH <= 0f) {
            vbW = if (hintW > 0) hintW.toFloat() else 160f
            vbH = if (hintH > 0) hintH.toFloat() else 160f
        }
        // Clamped to 1..2048, so a 4096-wide document renders into a 2048-wide bitmap.
        val outW = vbW.toInt().coerceIn(1, 2048)
        val outH = vbH.toInt().coerceIn(1, 2048)
        val bmp = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888)
        svg.renderToCanvas(Canvas(bmp))
        return bmp
    }
}
