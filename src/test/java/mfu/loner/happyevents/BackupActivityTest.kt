/*
 * Drives BackupActivity's export and import buttons under Robolectric and checks the JSON backup
 * file against the database. Every entry carries cd_sign, an MD5 digest of its title, description,
 * colour and time. sign recomputes that digest, both to check exports and to build or break
 * signatures for imports. pressAndConfirm covers the path where an action first asks for
 * confirmation, returning the question so tests can tell overwrite prompts apart.
 */
package mfu.loner.happyevents

import android.view.View
import android.widget.TextView
import app.datepicker.db.CdDatabase
import app.util.DigestHelper
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupActivityTest {

    /**
     * The activity's local_tip is asserted to end with this same relative path.
     */
    private val file: File get() = File(app.getExternalFilesDir(null), "bk/events_bk.json")

    private fun open(): BackupActivity = Robolectric.buildActivity(BackupActivity::class.java).setup().get()

    /**
     * Reads the whole file back and returns its events_backup array.
     */
    private fun entries(): JsonArray = JsonParser.parseString(file.readText()).asJsonObject.getAsJsonArray("events_backup")

    /**
     * Reads the four fields as strings in this order and joins them with '&'. Changing the order
     * or the separator stops digests from matching the activity's. cd_sign itself is not read, so
     * calling this before cd_sign is added gives the same result.
     */
    private fun sign(e: JsonObject) = DigestHelper().md5(listOf("cd_title", "cd_description", "cd_color", "cd_time").joinToString("&") { e.get(it).asString })

    /** Presses a button, then confirms the dialog it shows and names what it asked. */
    private fun pressAndConfirm(activity: BackupActivity, button: Int): String {
        activity.findViewById<View>(button).performClick()
        val dialog = latestDialog()!!
        // Read before the OK click, while the dialog is still at hand.
        val question = dialog.findViewById<TextView>(R.id.perm_content).text.toString()
        dialog.findViewById<View>(R.id.comfirm_ok).performClick()
        return question
    }

    @Test
    fun exportWritesEverySignedEventAndOverwritesOnlyAfterConfirming() {
        // Quotes, a backslash and a newline check that the description survives the trip into JSON
        // and back.
        addEvent("甲", 3, description = "说\"你好\"\\再见\n明天", color = 2)
        addEvent("乙", 8, repeat = 2)
        val activity = open()
        assertTrue(activity.findViewById<TextView>(R.id.local_tip).text.endsWith("/bk/events_bk.json"))

        activity.findViewById<View>(R.id.btn_local_output).performClick()
        assertEquals(str(R.string.m_json_output_ok), toastText())
        val written = entries().map { it.asJsonObject }
        assertEquals(listOf("乙", "甲"), written.map { it.get("cd_title").asString })
        // After Gson parses the file, the plain original text comes back.
        assertEquals("说\"你好\"\\再见\n明天", written[1].get("cd_description").asString)
        for (entry in written) assertEquals(sign(entry), entry.get("cd_sign").asString)

        addEvent("丙", 1)
        // The file now exists, so export asks first. The count of 3 below shows that the file was
        // rewritten with every row rather than appended to.
        assertEquals(str(R.string.m_json_output_overwrite), pressAndConfirm(activity, R.id.btn_local_output))
        assertEquals(str(R.string.m_json_output_ok), toastText())
        assertEquals(3, entries().size())
    }

    @Test
    fun importAddsSignedEntriesWithNewTitlesOnly() {
        val gone = addEvent("甲", 3, description = "说\"你好\"\\再见\n明天", color = 2)
        addEvent("乙", 8)
        val activity = open()
        activity.findViewById<View>(R.id.btn_local_output).performClick()
        // 甲 is deleted after export, so importing the file can restore it.
        CdDatabase(app).deleteById(gone.cdId)
        // A copy with only its title changed still carries the old cd_sign, so its digest no
        // longer matches. Of the three entries, 乙 already exists by title and 丙 is forged, which
        // leaves 甲 as the single import.
        val forged = entries().get(1).asJsonObject.deepCopy().apply { addProperty("cd_title", "丙") }
        file.writeText(JsonObject().apply { add("events_backup", entries().apply { add(forged) }) }.toString())
        // Counting toasts shows that the import reports only once.
        val toasts = ShadowToast.shownToastCount()

        assertEquals(str(R.string.m_json_input_overwrite), pressAndConfirm(activity, R.id.btn_local_input))
        assertEquals(str(R.string.m_json_input_ok_tip_01) + 1 + str(R.string.m_json_input_ok_tip_02), toastText())
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        val rows = CdDatabase(app).loadAll()
        assertEquals(listOf("乙", "甲"), rows.map { it.cdTitle })
        assertEquals("说\"你好\"\\再见\n明天", rows[1].cdDescription)
        // The restored row keeps its original time and colour.
        assertEquals(gone.cdTime, rows[1].cdTime)
        assertEquals(2, rows[1].cdColor)
    }

    @Test
    fun importWarnsOfAMissingEmptyOrBrokenFile() {
        val activity = open()
        val input = activity.findViewById<View>(R.id.btn_local_input)
        input.performClick()
        // With no file present yet, the missing-file warning is shown.
        assertEquals(str(R.string.m_json_input_exp), toastText())

        file.parentFile!!.mkdirs()
        // An empty events_backup array gives the empty warning; empty text and truncated JSON give
        // the parse-error warning.
        for ((content, warning) in listOf(
            "{\"events_bk_time\":\"x\",\"events_backup\":[]}" to R.string.m_json_input_empty,
            "" to R.string.m_json_input_error,
            "{\"events_backup\":[{" to R.string.m_json_input_error)) {
            file.writeText(content)
            input.performClick()
            assertEquals(str(warning), toastText())
        }
        assertTrue(CdDatabase(app).loadAll().isEmpty())
    }

    @Test
    fun importClampsRepeatAndColourAndDefaultsANonNumericCount() {
        val list = JsonArray()
        // Repeat 7, −1 and "x" become 0 while 3 is kept. Colour 99 and −2 become 0 while 9 and 4
        // are kept. A non-numeric cd_c_int becomes 999, while 5 is kept.
        for ((title, repeat, colour) in listOf(Triple("一", "7", "99"), Triple("二", "-1", "-2"), Triple("三", "3", "9"), Triple("四", "x", "4"))) {
            list.add(JsonObject().apply {
                addProperty("cd_title", title)
                addProperty("cd_description", "")
                addProperty("cd_createtime", "1")
                addProperty("cd_time", (today() + DAY).toString())
                addProperty("cd_repeat", repeat)
                addProperty("cd_type", "0")
                addProperty("cd_color", colour)
                addProperty("cd_c_int", if (title == "一") "5" else "x")
                addProperty("cd_sign", sign(this))
            })
        }
        file.parentFile!!.mkdirs()
        file.writeText(JsonObject().apply { add("events_backup", list) }.toString())

        pressAndConfirm(open(), R.id.btn_local_input)
        // Sorting by id restores insertion order, independent of loadAll's ordering.
        val rows = CdDatabase(app).loadAll().sortedBy { it.cdId }
        assertEquals(listOf("一", "二", "三", "四"), rows.map { it.cdTitle })
        assertEquals(listOf(0, 0, 3, 0), rows.map { it.cdRepeat })
        assertEquals(listOf(0, 0, 9, 4), rows.map { it.cdColor })
        assertEquals(listOf(5, 999, 999, 999), rows.map { it.cdCInt })
    }
}
