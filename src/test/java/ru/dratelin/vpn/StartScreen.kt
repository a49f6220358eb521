/*
 * Drives the activity through setup, lets the main looper run a few timed slices, then walks the
 * decor view tree for strings before drawing the view into a bitmap. collect and texts form one
 * recursive descent that crosses from classic views into Compose semantics, so text drawn by
 * Compose is found as well as TextView text. main wraps the JUnit run so the class can be started
 * as a plain program that reports through its exit code.
 */
package ru.dratelin.vpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.os.Looper
import androidx.compose.ui.platform.AndroidComposeView
import ru.dratelin.vpn.ui.MainActivity

/** The start command: MainActivity under Robolectric; prints the screen's texts, writes target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartScreen {
    @Test
    fun show() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Five idle slices of 200 ms advance the paused main looper by one second in total, so
        // delayed posts and the first Compose frames run before the tree is read.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)) }
        val root = activity.window.decorView
        println("=== DrateLin VPN: texts on the screen ===")
        collect(root).forEach(::println)
        // The decor view must already be laid out: a zero width or height would make createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot: target/screen.png (${root.width}x${root.height}) ===")
    }

    /**
     * The order of the branches matters: AndroidComposeView is itself a ViewGroup, so it must be
     * matched first or its semantics would be skipped in favour of its child views.
     */
    private fun collect(view: View): List<String> = when (view) {
        is AndroidComposeView -> texts(view.semanticsOwner.unmergedRootSemanticsNode)
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { collect(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Takes a node's own Text entries and content descriptions first, then recurses into the
     * children in order; the unmerged tree keeps each child's strings separate instead of folding
     * them into the parent.
     */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) +
            node.children.flatMap(::texts)

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(StartScreen::class.java)
            result.failures.forEach { println(it.trace) }
            // Exit code 1 on any failure lets a calling script tell a failed run apart.
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
