/*
 * The start (run by stubs/start): launches the real app, AX17ProApp and MainActivity, under
 * Robolectric, its host here, with the antenna controller's stand-in (AntennaController) in range,
 * Bluetooth on and permissions granted. It then reads typed lines, from standard input or from the
 * file named by -Dstart.input, as the person holding the phone, and prints what happens.
 */
package com.branotix.ax17pro.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class StartSession {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val phone = Phone(rule)
    private var controller: AntennaController? = null
    private var transport = "both"
    /** How many other BLE devices the person put in range: each gets an address of its own. */
    private var nearby = 0

    @Test
    fun session() {
        val file = System.getProperty("start.input").orEmpty()
        val input = if (file.isEmpty()) System.`in`.bufferedReader() else File(file).bufferedReader()
        input.lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            runCatching { handle(line.split(Regex("\\s+"))) }.onFailure { println("  failed: $it") }
        }
    }

    private fun handle(words: List<String>) {
        val argument = words.drop(1).joinToString(" ")
        if (phone.scenario == null && words[0] in COMMANDS) {
            controller = phone.controller(ble = transport != "classic", classic = transport != "ble")
            phone.launch()
        }
        when (words[0]) {
            "bluetooth" -> phone.bluetooth(argument != "off")
            "location" -> phone.location(argument != "off")
            "permissions" -> phone.permissions(argument != "off")
            "manufacturer" -> ShadowBuild.setManufacturer(argument)
            "transport" -> if (controller == null && argument in listOf("ble", "classic", "both")) transport = argument
                else println("  transport ble|classic|both, before the app starts")
            "nearby" -> {
                val rssi = words.last().toInt()
                nearby++
                val address = "C0:FF:EE:00:%02X:%02X".format(nearby / 256, nearby % 256)
                advertiseBle(phone.adapter, address, words.drop(1).dropLast(1).joinToString(" "), rssi)
            }
            "launch" -> Unit
            "grant", "deny" -> if (!phone.answerPermissions(words[0] == "grant")) println("  the app has asked for no permission")
            "screen" -> printScreen()
            "tap" -> if (!phone.tap(argument)) println("  no \"$argument\" on screen")
            "hold" -> words.drop(1).dropLast(1).joinToString(" ").let { text ->
                if (!phone.hold(text, words.last().toLong())) println("  no \"$text\" on screen")
            }
            "pull" -> {
                val lists = rule.onAllNodes(hasScrollAction())
                if (lists.fetchSemanticsNodes().isEmpty()) println("  nothing to pull: no list on screen")
                else lists[0].performTouchInput { swipeDown() }
            }
            "back" -> phone.back()
            "wait" -> phone.passTime(argument.toLong())
            "device" -> println("  " + controller?.describe())
            "report" -> controller?.report(words[1], words[2].toInt())
            "drop" -> controller?.drop()
            "silent" -> controller?.silent(argument != "off")
            "refuse" -> controller?.refuse(argument != "off")
            "shot" -> shot(File(argument))
            else -> println(USAGE)
        }
        rule.waitForIdle()
        phone.openedIntents().forEach { println("  the app opened ${it.action}") }
        if (phone.activity?.isFinishing == true) println("  the app has closed")
    }

    /** The texts now on screen, one line a control, dialogs after the screen. */
    private fun printScreen() {
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEachIndexed { index, root ->
            if (index > 0) println("  -- dialog --")
            printTexts(root)
        }
    }

    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" | ") { it.text }
        if (!texts.isNullOrEmpty()) {
            val disabled = if (node.config.contains(SemanticsProperties.Disabled)) " [disabled]" else ""
            val selected = if (node.config.getOrNull(SemanticsProperties.Selected) == true) " [selected]" else ""
            println("  $texts$disabled$selected")
        }
        node.children.forEach(::printTexts)
    }

    private fun shot(file: File) {
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") {
            println("  shot needs Robolectric's native graphics, which load on x86_64 only")
            return
        }
        val view = phone.activity!!.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${file.absolutePath}")
    }

    companion object {
        val COMMANDS = listOf(
            "launch", "grant", "deny", "screen", "tap", "hold", "pull", "back", "wait", "device", "report",
            "drop", "silent", "refuse", "shot"
        )
        val USAGE = """
            |  before the app starts: bluetooth off | location off | permissions off | manufacturer NAME | transport ble|classic|both
            |  any time: nearby NAME RSSI (another BLE device in range; a later scan finds it)
            |  the app starts at the first other line (or at: launch)
            |  screen | tap TEXT | hold TEXT MS | pull | back | wait MS | grant | deny | shot FILE
            |  the controller: device | report mode N | report antenna N | drop | silent [off] | refuse [off]
        """.trimMargin()
    }
}
