/*
 * Checks that XrayCoreManager runs an executable named xray from the app's files directory as a
 * child process. It also checks that the config goes to config.json beside that executable, that
 * stopXray ends the process, and that nothing starts when the file is missing.
 */
package com.obralia.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class XrayCoreManagerTest {
    private static final String CONFIG = "{\"log\": {\"loglevel\": \"warning\"}}";
    private final Context context = RuntimeEnvironment.getApplication();
    private final XrayCoreManager core = XrayCoreManager.getInstance();

    @Test
    public void runsCoreExecutableUntilStopped() throws Exception {
        // The executable is copied from stubs/xray under the working directory. Files.copy throws
        // if a file named xray is already there.
        Files.copy(Paths.get("stubs/xray"), new File(context.getFilesDir(), "xray").toPath());

        assertTrue(core.startXray(context, CONFIG, 5));
        assertTrue(core.isRunning());
        // The config string is written out unchanged, byte for byte.
        assertEquals(CONFIG, Files.readString(new File(context.getFilesDir(), "config.json").toPath()));
        // The first child process of this JVM is taken to be the core, so the test must start no
        // other child.
        ProcessHandle process = ProcessHandle.current().children().findFirst().orElseThrow();
        // The stand-in writes its log, then execs sleep; a core blocked on writing its log never gets there.
        for (int i = 0; i < 100 && !process.info().command().orElse("").endsWith("sleep"); i++) {
            Thread.sleep(50);
        }
        assertTrue(process.info().command().orElse("").endsWith("sleep"));

        core.stopXray();
        assertFalse(core.isRunning());
        // This waits up to 5 seconds for the process to really exit. A timeout throws and fails
        // the test.
        process.onExit().get(5, TimeUnit.SECONDS);
    }

    @Test
    public void withoutExecutableNothingStarts() {
        // No xray file was copied in this test, so startXray returns false instead of throwing,
        // and the manager reports not running.
        assertFalse(core.startXray(context, CONFIG, 5));
        assertFalse(core.isRunning());
    }
}
