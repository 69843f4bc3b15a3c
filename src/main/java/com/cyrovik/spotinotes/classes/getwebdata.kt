/*
 * Fetches bitmaps over HTTP and keeps PNG copies of them in the app's cache directory.
 * getBitmapFromURL looks in the cache first, downloads on a miss and stores what it got, or skips
 * the cache when usecache is false. Cache files are named after the text after the link's last
 * slash plus an optional prefix, so adding and reading must use the same prefix to meet on one
 * file.
 */
package com.cyrovik.spotinotes.classes

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class getwebdata{
    fun getBitmapFromURL(src: String?, context: Context,usecache:Boolean = true,prefix:String = ""):Bitmap?{
        return if (usecache) {
            var cacheimg = getCacheBitmap(src.toString(),context,prefix)
            if (cacheimg == null) {
                cacheimg = getBitmapFromURLdwn(src,context)
                // Only a successful download is written to the cache, so a failed fetch is tried
                // again on the next call.
                if (cacheimg!=null) addCacheBitmap(cacheimg!!,src!!,context,prefix)
            }
            return cacheimg
        } else {
            getBitmapFromURLdwn(src,context)
        }
    }
    fun getBitmapFromURLdwn(src: String?, context: Context):Bitmap?{
        var bitmap:Bitmap? = null
        try{
            val url: URL = URL(src)
            val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
            connection.setDoInput(true)
            connection.setUseCaches(true)
            connection.connect()
            val input: InputStream = connection.getInputStream()
            // decodeStream yields null when the bytes are not an image, and use closes the stream
            // in either case.
            bitmap = input.use { BitmapFactory.decodeStream(it) }
        }catch (e:IOException){

        }
        return bitmap
    }
    fun addCacheBitmap(bitmap:Bitmap,src: String, context: Context,nameprefix:String = ""){
        val cacheDir: File = context.cacheDir
        // For a link "a/b/c" with prefix "big_" the file is "big_c.png"; two links ending in the
        // same segment share one file.
        var name = GetNameviaLink(src)+".png"
        if (nameprefix!="")name = nameprefix+name
        Log.d("IMG123:ADD",name)
        val tempFile: File = File(cacheDir, name)
        // An existing file is removed first, so the new image replaces it instead of being
        // appended.
        if (tempFile.exists()) tempFile.delete()
        tempFile.createNewFile()
        val stream = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 0 does not reduce the image.
        bitmap.compress(
            Bitmap.CompressFormat.PNG,
            0,
            stream
        )
        val bitmapData: ByteArray = stream.toByteArray()
        var fos: FileOutputStream = FileOutputStream(tempFile)
        fos.write(bitmapData)
        fos.flush()
        fos.close()
    }
    fun getCacheBitmap(src: String, context: Context,nameprefix:String = ""):Bitmap?{
        val cacheDir: File = context.cacheDir
        var name = GetNameviaLink(src)+".png"
        if (nameprefix!="")name = nameprefix+name
        val tempFile: File = File(cacheDir, name)
        return if (!tempFile.exists()) null else {
            // A file that cannot be decoded gives null, which makes getBitmapFromURL download the
            // image again.
            val bitmap: Bitmap? = BitmapFactory.decodeFile(tempFile.path)
            Log.d("IMG123:getCacheBitmap",name)
            bitmap
        }
    }
    /**
     * A link with no slash is returned whole, and one ending in a slash gives an empty name.
     */
    fun GetNameviaLink(Link:String):String{
        return Link.substringAfterLast("/")
    }
}
