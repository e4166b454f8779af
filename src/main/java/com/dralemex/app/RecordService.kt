/*
 * Records a live stream into a file in the shared Downloads collection while running as a
 * foreground service whose notification offers a stop action. A start intent launches one
 * coroutine that picks HLS or direct mode from the URL path, creates a pending MediaStore entry
 * and writes through a 1 GiB cap. A stop intent, a timeout or destruction cancels that coroutine.
 * The job field and the shared isRecording flag track a running recording, and the coroutine's
 * finally block clears both and stops the service.
 */
package com.dralemex.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.IBinder
import android.provider.MediaStore
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Request

class RecordService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A callTimeout of 0 removes the overall call limit so a long stream is not cut off, while the
     * 25-second read timeout still ends a stalled connection.
     */
    private val client = NewsRepository.client.newBuilder().followRedirects(true).followSslRedirects(true).callTimeout(0,TimeUnit.MILLISECONDS).readTimeout(25,TimeUnit.SECONDS).build()
    /**
     * Set only while a recording coroutine exists; START uses it to refuse a second recording and
     * STOP uses it to choose between cancelling and stopping at once.
     */
    private var job:kotlinx.coroutines.Job?=null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(channel, "Yayın kaydı", NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no running job the service stops here; otherwise the cancelled coroutine's finally
        // block stops it.
        if (intent?.action == STOP) { job?.cancel(); if (job == null) stopSelf(); return START_NOT_STICKY }
        if (intent?.action != START || job != null) return START_NOT_STICKY
        val url = intent.getStringExtra("url").orEmpty(); val name = intent.getStringExtra("name").orEmpty(); val type = intent.getStringExtra("type").orEmpty()
        if (!allowed(url)) { stopSelf(); return START_NOT_STICKY }
        // Fixed request code 5 with FLAG_UPDATE_CURRENT means every notification reuses one
        // PendingIntent that sends STOP back to this service.
        val stop = PendingIntent.getService(this, 5, Intent(this,RecordService::class.java).setAction(STOP), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(this, channel).setContentTitle("Sivas Duysun · Yayın kaydı").setContentText(name).setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).addAction(Notification.Action.Builder(android.R.drawable.ic_media_pause, "Kaydı durdur", stop).build()).build()
        startForeground(8220, notification)
        isRecording = true
        // Cancellation is swallowed and other failures are logged; either way finally clears the
        // flag and the job and stops the service.
        job = scope.launch { try { record(url,name,type) } catch (e:CancellationException) { } catch (e:Exception) { Log.e("SDRecord","Kayıt hatası",e) } finally { isRecording=false; job=null; stopSelf() } }
        return START_NOT_STICKY
    }

    private fun allowed(url:String)= try { val u=java.net.URI(url); (u.scheme=="http" || u.scheme=="https") && !u.host.isNullOrBlank() && u.userInfo==null } catch(e:Exception){false}
    private fun absolute(base:String,value:String)=java.net.URI(base).resolve(value.trim()).toString()
    private fun getText(url:String):String{
        if(!allowed(url)) throw IllegalStateException("Geçersiz adres")
        client.newCall(Request.Builder().url(url).build()).execute().use { r -> if(!r.isSuccessful) throw IllegalStateException("HLS HTTP ${r.code}")
            val input=r.body?.byteStream() ?: throw IllegalStateException("Boş liste"); val b=ByteArray(8192); val out=ByteArrayOutputStream()
            // The loop stops as soon as the buffer passes maxPlaylistBytes, so an oversized
            // playlist is rejected without reading the rest of it.
            while(out.size()<=maxPlaylistBytes){val n=input.read(b); if(n<0) break; out.write(b,0,n)}; if(out.size()>maxPlaylistBytes) throw IllegalStateException("Liste çok büyük")
            val s=out.toByteArray().toString(Charsets.UTF_8); if(!s.trimStart().startsWith("#EXTM3U")) throw IllegalStateException("HLS değil"); return s }
    }
    /**
     * A playlist without #EXT-X-STREAM-INF is returned together with the URL it came from, so its
     * entries resolve correctly. Otherwise the first URI line after a STREAM-INF tag is followed,
     * and three master playlists in a row throw.
     */
    private fun playlist(start:String):Pair<String,String>{ var u=start; repeat(3){ val c=getText(u); if(!c.contains("#EXT-X-STREAM-INF")) return u to c
            val lines=c.lines(); u=absolute(u,lines.indices.filter{lines[it].trim().startsWith("#EXT-X-STREAM-INF")}.mapNotNull{i->lines.drop(i+1).firstOrNull{p->p.isNotBlank()&&!p.startsWith("#")}}.firstOrNull()?:throw IllegalStateException("Kalite listesi boş")) }; throw IllegalStateException("İç içe HLS listesi sınırı") }
    /**
     * Disallowed characters become underscores and the name is cut to 45 characters, so "Radyo/FM"
     * becomes "Radyo_FM" followed by the timestamp and extension.
     */
    private fun output(name:String,mime:String,ext:String):Uri{ val safe=name.replace(Regex("[^a-zA-Z0-9ğüşöçıİĞÜŞÖÇ_ -]"),"_").take(45); val stamp=SimpleDateFormat("yyyyMMdd_HHmmss",Locale.ROOT).format(Date())
        // IS_PENDING=1 keeps the entry hidden until record publishes it.
        val values=ContentValues().apply{put(MediaStore.MediaColumns.DISPLAY_NAME,"${safe}_$stamp$ext"); put(MediaStore.MediaColumns.MIME_TYPE,mime); put(MediaStore.MediaColumns.RELATIVE_PATH,Environment.DIRECTORY_DOWNLOADS+"/DraleMex"); put(MediaStore.MediaColumns.IS_PENDING,1)}
        return contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,values)?:throw IllegalStateException("Dosya oluşturulamadı") }
    /**
     * The segment body is appended straight to the shared output in 32 KB chunks; an HTTP error
     * ends the whole recording.
     */
    private fun part(url:String,out:OutputStream){ if(!allowed(url)) throw IllegalStateException("Geçersiz HLS parçası")
        client.newCall(Request.Builder().url(url).build()).execute().use { r-> if(!r.isSuccessful) throw IllegalStateException("Parça HTTP ${r.code}"); val input=r.body?.byteStream()?:throw IllegalStateException("Boş parça"); input.copyTo(out,32768) } }
    /**
     * done holds every absolute segment URL already written, so each poll appends only segments
     * that are new since the previous poll.
     */
    private suspend fun recordHls(url:String,out:OutputStream){ val done=HashSet<String>(); while(currentCoroutineContext().isActive){ val(base,list)=playlist(url)
            // Key tags other than METHOD=NONE are refused, and so are init maps and byte ranges,
            // because segments are concatenated raw into one .ts file.
            if(list.contains("#EXT-X-KEY:") && !list.contains("METHOD=NONE")) throw IllegalStateException("Şifreli HLS desteklenmiyor")
            if(list.contains("#EXT-X-MAP:") || list.contains("#EXT-X-BYTERANGE")) throw IllegalStateException("fMP4/byte-range desteklenmiyor")
            for(line in list.lineSequence().map(String::trim).filter{it.isNotBlank()&&!it.startsWith("#")}){ if(!currentCoroutineContext().isActive) break; val full=absolute(base,line); if(done.add(full)) part(full,out) }
            // ENDLIST marks a finished stream. Otherwise the loop waits 3.5 s and fetches again,
            // re-resolving the master playlist each round. More than 100,000 distinct segments
            // aborts the recording.
            out.flush(); if(list.contains("#EXT-X-ENDLIST")) return; if(done.size>100_000) throw IllegalStateException("Çok uzun kayıt"); delay(3500) } }
    /**
     * Icy-MetaData 0 asks the server not to interleave metadata with the audio, so the saved bytes
     * are the raw stream.
     */
    private suspend fun recordDirect(url:String,out:OutputStream){ client.newCall(Request.Builder().url(url).header("Icy-MetaData","0").build()).execute().use { r -> if(!r.isSuccessful) throw IllegalStateException("Radyo HTTP ${r.code}"); val input=r.body?.byteStream()?:throw IllegalStateException("Boş yayın"); val b=ByteArray(32768)
            while(currentCoroutineContext().isActive){val n=input.read(b);if(n<0)break;if(n>0)out.write(b,0,n)} } }
    private fun limitedOutput(raw:OutputStream):OutputStream = LimitedOutputStream(raw)
    /**
     * HLS is chosen when the path before any query ends in .m3u8, case-insensitively. Other URLs
     * need type "radio" and become .aac/audio/aac for a .aac path, or .mp3/audio/mpeg otherwise.
     */
    private suspend fun record(url:String,name:String,type:String){ val hls=url.substringBefore('?').endsWith(".m3u8",true); if(!hls && type!="radio") throw IllegalStateException("Video kaydı yalnızca .m3u8"); val ext=if(hls)".ts"else if(url.substringBefore('?').endsWith(".aac",true))".aac" else ".mp3"; val mime=if(hls)"video/mp2t"else if(ext==".aac")"audio/aac" else "audio/mpeg"; val file=output(name,mime,ext)
        // Reaching the size cap counts as a normal finish. On cancellation the partial file is
        // published and the exception rethrown, and any other failure deletes the entry.
        try { contentResolver.openOutputStream(file)?.use { val limited=limitedOutput(it); try { if(hls) recordHls(url,limited) else recordDirect(url,limited) } catch(e:RecordingLimitReached){Log.i("SDRecord","Kayıt boyut sınırında sonlandırıldı.")}; limited.flush() } ?: throw IllegalStateException("Dosya açılamadı") }
        catch(e:CancellationException){ contentResolver.update(file,ContentValues().apply{put(MediaStore.MediaColumns.IS_PENDING,0)},null,null); throw e }
        catch(e:Throwable){ contentResolver.delete(file,null,null); throw e }
        contentResolver.update(file,ContentValues().apply{put(MediaStore.MediaColumns.IS_PENDING,0)},null,null) }
    /**
     * A foreground-service timeout is handled like STOP.
     */
    override fun onTimeout(startId: Int, fgsType: Int) { job?.cancel(); if(job==null) stopSelf(startId) }

    /**
     * isRecording is cleared here as well, since the coroutine's finally block may not have run
     * before destruction.
     */
    override fun onDestroy() { job?.cancel(); scope.cancel(); isRecording=false; super.onDestroy() }
    companion object { const val START="sd_record_start"; const val STOP="sd_record_stop"; @Volatile var isRecording=false
        /**
         * The recording cap works out to 1024 × 1024 × 1024 = 1,073,741,824 bytes.
         */
        private const val channel="record"; private const val maxPlaylistBytes=800_000; private const val maxRecordingBytes=1024L*1024L*1024L }

    /**
     * As an IOException it passes through stream copy calls like any write error, while record
     * catches it by type.
     */
    private class RecordingLimitReached : IOException("Kayıt 1 GB sınırına ulaştı.")
    // Caps the written size and throws RecordingLimitReached once the cap is hit.
    private class LimitedOutputStream(private val sink:OutputStream):OutputStream(){
        private var written=0L
        override fun write(value:Int){ if(written>=maxRecordingBytes) throw RecordingLimitReached(); sink.write(value); written++ }
        /**
         * Only the bytes that still fit are written before the throw, so the file ends exactly at
         * the cap. For example, with 10 bytes left, a 32768-byte chunk writes 10 bytes and then
         * throws.
         */
        override fun write(data:ByteArray,offset:Int,length:Int){ if(written>=maxRecordingBytes) throw RecordingLimitReached(); val allowed=minOf(length.toLong(),maxRecordingBytes-written).toInt(); sink.write(data,offset,allowed); written+=allowed.toLong(); if(allowed<length) throw RecordingLimitReached() }
        override fun flush(){ sink.flush() }
        /**
         * The sink is closed even when the final flush fails.
         */
        override fun close(){ try{flush()}finally{sink.close()} }
    }
}
