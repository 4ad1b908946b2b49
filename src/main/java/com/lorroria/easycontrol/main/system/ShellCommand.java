/*
 * Detects root and drives an interactive su shell. The constructor starts su and waits for one
 * echoed byte. write and writeln send ASCII text to the shell's stdin, getInputStream hands the
 * shell's output to the caller, and release closes stdin and destroys the process. Root detection
 * is static and independent of any instance: it checks known su paths, then runs "which su".
 */
package com.lorroria.easycontrol.main.system;

import android.util.Log;

import com.lorroria.easycontrol.main.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class ShellCommand {
    private Process process = null;
    private OutputStream outputStream = null;
    private InputStream inputStream = null;
    /**
     * Shared by all instances and only ever set to true, so a negative result is checked again on
     * each later call.
     */
    private static boolean isRootAvailable = false;

    public ShellCommand(String command) throws IOException {
        process = Runtime.getRuntime().exec("su");
        outputStream = process.getOutputStream();
        inputStream = process.getInputStream();
        // Wait for the su shell to echo back before it is used
        String cmd = "echo -n 0\n";
        outputStream.write(cmd.getBytes("ASCII"));
        outputStream.flush();
        // read blocks until the first byte arrives, so the constructor returns only once su is
        // answering. The -n flag means no trailing newline is left for later reads.
        inputStream.read();
    }

    /**
     * Maps an exit status to a message: 0 gives "cmd - successful.", 1 gives "cmd - failed.", and
     * any other value keeps the "Cannot get return value." text.
     */
    String return0or1(int returnValue, String command) {
        String returnSth = command + " - Cannot get return value.";
        if (returnValue == 0) {
            returnSth = command + " - successful.";
        } else if (returnValue == 1) {
            returnSth = command + " - failed.";
        }
        return returnSth;
    }

    /**
     * construct the command sent to root
     */
    public static String bulidCommand(String[] token) {
        // Joins tokens with no separator, e.g. {"ls", "\n"} becomes "ls\n"; an empty array gives
        // "".
        StringBuilder stringBuilder = new StringBuilder();
        for (String c : token) {
            stringBuilder.append(c);
        }
        return stringBuilder.toString();
    }

    /**
     * Check whether there is a root right in the system
     */
    public static boolean isRootAvailable() {
        if (!isRootAvailable) {
            // The file check runs first because it starts no process, and short-circuiting skips
            // "which su" whenever a path exists.
            if (isRootFilesExists() || whichSU()) {
                isRootAvailable = true;
            }
        }
        return isRootAvailable;
    }

    /**
     * Determine the presence of root according to the likely common file system directories
     */
    public static boolean isRootFilesExists() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
                "/system/sd/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Execute 'which su' on the command line to determine the presence of the command
     * If you can get the result, it means you can find it from the path
     */
    public static boolean whichSU() {
        boolean isWhick = false;
        Process process = null;
        BufferedReader in = null;
        try {
            process = Runtime.getRuntime().exec("which su");
            in = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            // Only the first line of output is checked; a result such as /system/xbin/su passes
            // because it contains "su".
            String line = in.readLine();
            Log.i("root", "whichSU line:" + line);
            if (!StringUtil.isEmpty(line) && line.contains("su")) {
                isWhick = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Destroying the child in finally means no "which" process is left behind, even when
            // reading failed.
            if (process != null) {
                process.destroy();
            }
        }
        return isWhick;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Each step is guarded separately, so a close failure still lets the process be destroyed.
     * Nulled fields make a second release do nothing and make later writes throw
     * OutputStreamIsNullException.
     */
    public void release() {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            outputStream = null;
        }
        try {
            if (process != null) {
                process.destroy();
                process = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the bytes with no added newline and flushes right away; characters outside ASCII are
     * encoded as '?'.
     */
    public void write(String command) throws IOException,
            OutputStreamIsNullException {
        if (outputStream == null) {
            throw new OutputStreamIsNullException();
        }
        outputStream.write(command.getBytes("ASCII"));
        outputStream.flush();
    }

    public void writeln(String command) throws IOException,
            OutputStreamIsNullException {
        // Appends "\n" so the shell receives a complete line, e.g. "id" is sent as "id\n".
        write(bulidCommand(new String[] {command, "\n"}));
    }

    /**
     * Thrown by write once release has dropped the shell's stdin.
     */
    public static class OutputStreamIsNullException extends Exception {
        private static final long serialVersionUID = 4L;

    }

}
