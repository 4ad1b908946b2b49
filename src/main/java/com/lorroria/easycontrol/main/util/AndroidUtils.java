/*
 * Static helpers that read facts about the device. Three of them return query-string fragments
 * that each start with "&", so they can be joined straight onto a request URL. getScreenSize also
 * stores the size in static fields that other code reads; those fields stay 0 until it has run.
 * executeCommand runs a root command through ShellCommand and reads the exit code back from a
 * marker line it echoes after the command.
 */
package com.lorroria.easycontrol.main.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

import com.lorroria.easycontrol.main.BuildConfig;
import com.lorroria.easycontrol.main.system.ShellCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * Facts about the device, and the request parameters built from them.
 */
public class AndroidUtils {

	/**
	 * Both are 0 until getScreenSize runs, and each call to it overwrites them.
	 */
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Measures the screen into screenWidth and screenHeight, and gives it as the request
	 * parameter "&screen_size=WIDTHxHEIGHT".
	 */
	public static String getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// Example: a display of 1080 by 1920 pixels gives "&screen_size=1080x1920".
		return "&screen_size=" + screenWidth + "x" + screenHeight;
	}

	/** The request parameter "&ver_code=" with the app's version code. */
	public static String getVerCodeParam(Context context) {
		return "&ver_code=" + BuildConfig.VERSION_CODE;
	}

	/**
	 * The request parameter "&uuid=" with this installation's id, made once and kept in the
	 * preferences.
	 */
	public static String getUUID(Context context) {
		PreferenceUtil pref = PreferenceUtil.getInstance(context);
		// The null default marks the first call; the new id is then stored, so later calls return
		// the same value.
		String uuid = pref.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			pref.save("uuid", uuid);
		}
		return "&uuid=" + uuid;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network, info is null, and that counts as unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * Runs the command in a root shell and tells whether it exited with 0. False at once where
	 * there is no su, and when the shell can't be had or the command fails.
	 */
	public static boolean executeCommand(Context context, String command) {
		if (!ShellCommand.isRootAvailable()) {
			return false;
		}
		ShellCommand shell = null;
		try {
			shell = new ShellCommand(command);
			shell.writeln(command);
			// echo then prints the marker followed by $?, the exit status of the command just run:
			// "exit=0" on success, "exit=1" for a command that failed with 1.
			shell.writeln("echo " + EXIT_MARK + "$?");
			BufferedReader in = new BufferedReader(new InputStreamReader(shell.getInputStream()));
			String line;
			// Lines before the marker are the command's own output and are skipped; if the stream
			// ends with no marker, the loop falls through to false.
			while ((line = in.readLine()) != null) {
				if (line.startsWith(EXIT_MARK)) {
					// trim drops trailing whitespace, so "exit=0 " still counts as success.
					return line.substring(EXIT_MARK.length()).trim().equals("0");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ShellCommand.OutputStreamIsNullException e) {
			e.printStackTrace();
		} finally {
			// Runs on every path, including the return from inside the loop.
			if (shell != null) {
				shell.release();
			}
		}
		return false;
	}

	/** Starts the shell's line that carries the exit code of the command before it. */
	private static final String EXIT_MARK = "exit=";

	/** The memory available to apps now, in bytes. */
	public static long getAvailableMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(info);
		return info.availMem;
	}

	/** True for an app that came with the system, updated or not. */
	public static boolean isSystemApp(ApplicationInfo info) {
		return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}
}
