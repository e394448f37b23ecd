/*
 * Tests the version check end to end against stubs/VersionServer.java, run as a child process on
 * port 18631. Each test starts MainActivity, or pauses and resumes it to run the check again, and
 * then polls the main looper until a toast shows or the version stored under CHECK_VERSION_KEY
 * changes. The last test drives HttpPoster directly and reads the outcome from the Handler
 * message, whose what field tells a server answer (0), an HTTP error (-1) and an exception (-2)
 * apart.
 */
package mfu.loner.happyevents

import android.os.Handler
import android.os.Looper
import android.os.Message
import app.http.HttpPoster
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.security.KeyPairGenerator
import java.util.Base64

/**
 * The version check against the stand-in in stubs/, started as the README says, on the port that
 * R.string.version_check names.
 */
@RunWith(RobolectricTestRunner::class)
class VersionCheckTest {

    private class Server(version: String, vararg key: String) : AutoCloseable {
        /**
         * Starts the server with the JVM running the tests, in single-file launch; an extra key
         * argument replaces the server's built-in private key.
         */
        private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
            "stubs/VersionServer.java", "18631", version, *key).redirectErrorStream(true).start()

        init {
            // Blocks until the server prints its first line, which it does only after it starts
            // listening, so no test connects too early.
            val line = process.inputStream.bufferedReader().readLine()
            check(line != null && line.startsWith("version stand-in")) { "stand-in did not start: $line" }
        }

        /**
         * Waits for the process to exit so the port is free before the next Server in the same
         * test binds it.
         */
        override fun close() {
            process.destroy()
            process.waitFor()
        }
    }

    /**
     * Polls for up to 10 s, idling the main looper each round so Handler messages and toasts
     * posted from the network thread get handled; the last check fails the test on timeout.
     */
    private fun await(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            idle()
        }
        assertTrue("timed out", done())
    }

    /**
     * "" means no answer has ever been stored.
     */
    private fun storedVersion() = prefs().getString("CHECK_VERSION_KEY", "")

    /**
     * A fresh 2048-bit RSA key in base64 PKCS#8; the server cannot decrypt the app's signs with
     * it, so it answers 403.
     */
    private fun otherKey() = Base64.getEncoder().encodeToString(
        KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().private.encoded)

    @Before
    fun setUp() {
        // Without a stored agreement the policy dialog would cover the screen.
        policyAgreed()
    }

    @Test
    fun firstAnswerIsStoredAndALaterDifferentOneToasts() {
        // The first answer is only stored, with no toast.
        val main = Server("1.1").use {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            await { storedVersion() == "1.1" }
            assertNull(toastText())
            main
        }
        Server("1.2").use {
            // The activity outlives the first server; resuming reruns the check against the second
            // one on the same port.
            main.pause().resume()
            await { toastText() != null }
            assertEquals(str(R.string.a_new_version), toastText())
            assertEquals("1.2", storedVersion())
        }
    }

    @Test
    fun aRefusedSignAndAnUnreachableServerToastAWarning() {
        val main = Server("1.1", otherKey()).use {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            await { toastText() != null }
            // The app shows the server's code and desc joined by an underscore.
            assertEquals("403_bad sign", toastText())
            main
        }
        // The server is closed by now, so the rerun check fails to connect.
        main.pause().resume()
        await { toastText() != "403_bad sign" }
        assertTrue(toastText()!!.startsWith("Exception"))
        // Neither a refused sign nor a failure stores a version.
        assertEquals("", storedVersion())
    }

    @Test
    fun posterReportsRefusalsHttpErrorsAndExceptionsApart() {
        fun post(address: String, sign: String): Pair<Int, String> {
            var result: Pair<Int, String>? = null
            // Collects the message's what field and its SNR_RESULT text on the main looper.
            val handler = object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    result = msg.what to msg.data.getString("SNR_RESULT")!!
                }
            }
            HttpPoster(app, handler).post(address, hashMapOf("sign" to sign))
            await { result != null }
            return result!!
        }
        val address = str(R.string.version_check)
        Server("1.1").use {
            // The server refuses with HTTP 200 and puts 403 or 400 in the JSON body, so these
            // arrive as what 0 with code and desc.
            assertEquals(0 to "403_bad sign", post(address, "bm90IGEgc2lnbg=="))
            assertEquals(0 to "400_missing sign", post(address, ""))
            // The server has no handler at this path and answers HTTP 404, which HttpPoster
            // reports as what -1.
            assertEquals(-1 to "RS CODE：404", post(address.replace("version_check", "elsewhere"), "x"))
        }
        // No server is listening any more, so the post throws and reports what -2.
        val (what, text) = post(address, "x")
        assertEquals(-2, what)
        assertTrue(text.startsWith("Exception"))
    }
}
