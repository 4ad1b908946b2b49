/*
 * Checks root detection and su shell sessions against the machine running the tests. suOnPath
 * decides, from the PATH directories, whether an executable su exists. Each test then asserts the
 * outcome expected for that case, so the same tests pass with or without su.
 */
package com.lorroria.easycontrol.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.lorroria.easycontrol.main.system.ShellCommand;
import com.lorroria.easycontrol.main.util.AndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * su exists on some machines and not on others; each test checks the outcome for this one.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellCommandTest {

    /**
     * Only a file named su that is executable counts; the first match in any PATH directory
     * returns true.
     */
    private static boolean suOnPath() {
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            if (new File(dir, "su").canExecute()) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void rootIsAvailableExactlyWhereSuIsFound() {
        assertEquals(suOnPath(), ShellCommand.whichSU());
        // Root also counts as available when the root files exist, even without su on the path.
        assertEquals(suOnPath() || ShellCommand.isRootFilesExists(), ShellCommand.isRootAvailable());
    }

    @Test
    public void aSessionRunsLinesUntilReleasedOrReportsThatSuIsMissing() throws Exception {
        ShellCommand shell;
        try {
            // The constructor throws IOException when su cannot be started, which the test accepts
            // only when su is absent.
            shell = new ShellCommand("id");
        } catch (IOException e) {
            assertFalse(suOnPath());
            return;
        }
        shell.writeln("echo hello");
        // Reads one line of the session's output, which must be the echoed word.
        assertEquals("hello", new BufferedReader(new InputStreamReader(shell.getInputStream())).readLine());
        shell.release();
        // After release, writeln throws OutputStreamIsNullException instead of writing.
        try {
            shell.writeln("echo again");
            fail("a released session takes no more lines");
        } catch (ShellCommand.OutputStreamIsNullException expected) {
        }
    }

    @Test
    public void executeCommandTellsWhetherTheRootCommandSucceeded() {
        boolean root = ShellCommand.isRootAvailable();
        // "true" succeeds only where root is available; commands that exit nonzero, like "exit 3"
        // or "false", are always reported as failed.
        assertEquals(root, AndroidUtils.executeCommand(RuntimeEnvironment.getApplication(), "true"));
        assertFalse(AndroidUtils.executeCommand(RuntimeEnvironment.getApplication(), "exit 3"));
        assertFalse(AndroidUtils.executeCommand(RuntimeEnvironment.getApplication(), "false"));
    }
}
