/*
 * Stand-in for the phone: runs the app under Robolectric, with Host playing Android's part, and
 * reads commands on stdin, one a line, printing the screen after each: screen, click TEXT,
 * type HINT TEXT, back, shot FILE, intent ACTION [KEY=VALUE ...], quit. The README starts it.
 */
package it.computerlab.vaultichelper.stubs

import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Phone {
    @Test
    fun run() {
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach { lines.put(it) }
            lines.put("quit")
        }
        val host = Host()
        host.start()
        host.run(1000)
        print(host.screen())
        while (true) {
            val line = lines.poll(10, TimeUnit.MILLISECONDS)?.trim()
            if (line == null) {
                host.run(10)
                continue
            }
            val command = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            try {
                val done = when (command) {
                    "quit" -> break
                    "screen" -> true
                    "click" -> host.click(rest)
                    "type" -> host.type(rest)
                    "back" -> host.back().let { true }
                    "intent" -> host.intent(rest).let { true }
                    "shot" -> host.shot(File(rest)).let { println("scritto ${File(rest).absolutePath}") }.let { true }
                    else -> println("comandi: screen | click TESTO | type SUGGERIMENTO TESTO | back | shot FILE | " +
                        "intent AZIONE [CHIAVE=VALORE ...] | quit").let { true }
                }
                if (!done) println("non trovato: $rest")
                host.run(500)
            } catch (e: RuntimeException) {
                println("comando non riuscito: $e")
            }
            print(host.screen())
        }
        host.stop()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Phone::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
