/*
 * Starts the app in its host here, Robolectric: launches MainActivity as Android does (create, start,
 * resume), lets the main looper run past the splash's default 4 seconds, and prints what the main
 * screen did. Robolectric's sandbox is entered through its JUnit runner, so main() runs [Start] with
 * JUnitCore; the class is no test and `mvn test` does not run it.
 * Run: mvn -q test-compile exec:java@start
 */
package example

import android.os.Looper
import com.web2native.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess
import unnamed.SplashState

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
        val screen = activity.mainScreen
        println("MainActivity resumed; splash pending: ${SplashState.splashPending}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        println("main screen: ready strategy ${screen.readyStrategy?.kind}, default handler ${screen.defaultHandler?.kind}")
        println("after 5 s: splash finished: ${!SplashState.splashPending}")
    }
}

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore().run(Start::class.java)
    result.failures.forEach { println(it.trace) }
    // Robolectric's main thread never ends on its own: the launcher exits when the app has run.
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
