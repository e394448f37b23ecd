/*
 * Sends a form-encoded POST on a new background thread and reports the outcome to a Handler as a
 * Message. post encodes the map with encodeParams, writes it as the body, then parses the joined
 * response text as JSON into SimpleNetResult. Every outcome puts its text under "SNR_RESULT", with
 * what = 1 for server code 200, 0 for other server codes, -1 for a non-200 HTTP status and -2 for
 * any exception.
 */
package app.http

import android.content.Context
import android.os.Handler
import android.os.Message
import com.google.gson.Gson
import mfu.loner.happyevents.R
import mfu.loner.happyevents.net.bean.SimpleNetResult
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class HttpPoster(ctx: Context, hl: Handler) {
    var handler: Handler? = hl
    var context: Context? = ctx

    /**
     * Keys are appended as-is and only values are URL-encoded; for example, {a=1, b=x y} becomes
     * "a=1&b=x+y".
     */
    private fun encodeParams(params: HashMap<String, String>): ByteArray {
        val sb = StringBuffer()
        for (mp in params) {
            sb.append(mp.key)
            sb.append("=")
            sb.append(java.net.URLEncoder.encode(mp.value, "UTF-8"))
            sb.append("&")
        }
        // Drops the trailing "&". With an empty map, the index is -1 and this throws, which post
        // reports as what = -2.
        sb.deleteCharAt(sb.length - 1)
        return sb.toString().toByteArray(charset = Charsets.UTF_8)
    }

    fun post(address: String, params: HashMap<String, String>) {
        // Built on the caller's thread, so a malformed address throws to the caller instead of
        // reaching the handler.
        val url = URL(address)
        Thread(Runnable {
            val conn = url.openConnection() as HttpURLConnection
            try {
                // Evaluates to "he_sno_" plus the app_version string plus "_", or just "he_sno_"
                // when context is null.
                val HTTP_POST_HEADER = (context?.let { "he_sno" + '_' + it.resources.getString(R.string.app_version) } ?: run { "he_sno" }) + "_"
                val data = encodeParams(params)
                conn.connectTimeout = 5000
                conn.readTimeout = 3000
                conn.doInput = true
                conn.doOutput = true  // 需要向服务器提交数据
                conn.useCaches = false
                conn.requestMethod = "POST"
                conn.setRequestProperty(context!!.resources.getString(R.string.net_property_02), "application/x-www-form-urlencoded")
                conn.setRequestProperty("Content-Length", data.size.toString())
                conn.setRequestProperty(context!!.resources.getString(R.string.net_property_03), HTTP_POST_HEADER)

                // 提交参数
                val os = conn.outputStream
                os.write(data)
                val m = Message()

                // Reading responseCode sends the request and waits for the status line, bounded by
                // the timeouts above.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    // 服务器响应失败
                    m.what = -1
                    m.data.putString("SNR_RESULT", "RS CODE：${conn.responseCode}")
                    handler!!.sendMessage(m)
                } else {
                    // 获取服务器返回的数据
                    val inputStream = conn.inputStream
                    val reader = BufferedReader(InputStreamReader(inputStream))
                    val rs = reader.readLines()
                    val sb = StringBuilder()
                    // Lines are joined without separators, so newlines in the body are lost before
                    // JSON parsing.
                    for (l in rs) sb.append(l)
                    // release
                    inputStream.close()
                    reader.close()

                    val retType: String
                    val serverRet = Gson().fromJson(sb.toString(), SimpleNetResult::class.java)
                    if (serverRet != null && serverRet.code == 200) {
                        m.what = 1
                        retType = serverRet.desc
                    } else {
                        // ERROR
                        m.what = 0
                        retType = "${serverRet.code}_${serverRet.desc}"
                    }
                    m.data.putString("SNR_RESULT", retType)
                    handler!!.sendMessage(m)
                }
            } catch (e: Exception) {
                val m = Message()
                m.what = -2
                m.data.putString("SNR_RESULT", "Exception：${e.message}")
                handler!!.sendMessage(m)
                e.printStackTrace()
            } finally {
                // Runs on every path, including after the handler has been notified.
                conn.disconnect()
            }
        }).start()
    }
}
