/*
 * Sets up MainActivity, which installs a global RxJava error handler, and checks how that handler
 * treats two errors. A BleException that RxJava cannot deliver is swallowed. Any other error is
 * rethrown and reaches the thread's uncaught-exception handler. The test swaps in its own
 * uncaught-exception handler and restores it in finally. RxJavaPlugins.reset after each test
 * removes the global handler so it does not affect other tests.
 */
package com.dalnolio.cloudvideo

import com.polidea.rxandroidble2.exceptions.BleException
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun reset() = RxJavaPlugins.reset()

    @Test
    fun bleErrorHandlerIgnoresUndeliverableBleExceptionAndRethrowsOthers() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val uncaught = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val saved = thread.uncaughtExceptionHandler
        // Uncaught errors are collected in a list instead of ending the test thread's work.
        thread.setUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            // RxJava wraps an error it cannot deliver in UndeliverableException before the handler.
            RxJavaPlugins.onError(BleException("disconnected"))
            // None collected yet: the handler swallowed the BleException.
            assertEquals(0, uncaught.size)
            RxJavaPlugins.onError(IOException("other"))
        } finally {
            thread.uncaughtExceptionHandler = saved
        }
        // The handler's rethrow reaches the thread (RxJava hands the same error on twice).
        val rethrown = uncaught.distinct().single()
        // What reaches the thread is the wrapper, with the original IOException kept as its cause.
        assertTrue(rethrown is UndeliverableException && rethrown.cause is IOException)
    }
}
