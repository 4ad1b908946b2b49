/*
 * Turns a crash delivered through the listener callback into a diagnostic message and uploads it.
 * reportCrash builds an NBSCrashProcessor and logs the reason, the preferred source line and the
 * full stack. It then packs the timestamp, reason, stack and level 3 into a one-element JSON
 * array, which is sent through NBSHttpUtils only when the global settings hold a non-empty app
 * token. JSON, I/O and transport errors are printed and swallowed, so the catcher goes on to its
 * other listeners. The nested CrashInstance is a Properties record that can be saved to and read
 * from the cache directory to match repeat crashes within one week.
 */
package com.networkbench.agent.impl.crash;

import android.content.Context;
import android.util.Log;

import com.networkbench.agent.impl.NBSGlobalSettings;
import com.networkbench.agent.impl.data.NBSTransportException;
import com.networkbench.agent.impl.logging.NBSAgentLog;
import com.networkbench.agent.impl.logging.NBSAgentLogManager;
import com.networkbench.agent.impl.util.NBSHttpUtils;
import com.lorroria.easycontrol.main.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * It implements NBSCrashListener.
 */
public class NBSCrashReporter implements NBSCrashListener {
    private static final String LOGTAG = "Gm" + NBSCrashReporter.class.getSimpleName();

    private static final NBSAgentLog log = NBSAgentLogManager.getAgentLog();
    
    /**
     * Handed to getSourceLine. When it is null, the source line is the first frame of the
     * throwable's cause, or of the throwable itself. Otherwise the first frame whose class name
     * starts with this prefix is preferred.
     */
    private String packageFilter;

    /**
     * Sets the package prefix preferred when locating the source line of a crash.
     *
     * @param fullName java package prefix
     */
    public void setPackageFilter(String fullName) {
        packageFilter = fullName;
        Log.i(LOGTAG, "Set package filter to " + fullName);
    }

    @Override
    public void notifyCrash(Thread thread, Throwable throwable, long timestamp) {
    	log.info("notifycrash");
        // A JSONException is only printed here, so the catcher never sees a failure from this
        // listener.
        try {
            reportCrash(thread, throwable, timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Synchronized, so crashes on several threads reported through this instance are processed and
     * uploaded one at a time.
     */
    private synchronized void reportCrash(Thread thread, Throwable throwable, long timestamp) throws JSONException {
        
    	log.info("report crash");
        NBSCrashProcessor processor = new NBSCrashProcessor(thread, throwable);

    	log.info("report crash");

        log.info(processor.getReason());

        // The line is logged as "Class.method:line" with the timestamp appended directly, with no
        // separator.
        log.info("line:"+processor.getSourceLine(packageFilter)+timestamp);

        log.info(processor.getStackTrace(0).toString());
        
        Context context = NBSGlobalSettings.getInstance().getContext();

        // The payload looks like [{"timestamp":..., "message":"java.lang.NullPointerException",
        // "log":"...", "level":3}], where message is the throwable's toString.
        JSONArray jsonArray = new JSONArray();
        JSONObject message = new JSONObject();
        message.put("timestamp", timestamp);
        message.put("message", processor.getReason());
        // getStackTrace(0) walks the whole cause chain starting from the first cause. Each link is
        // marked "Caused by:", and all of its frames are listed.
        message.put("log", processor.getStackTrace(0).toString());
        message.put("level", 3);
        jsonArray.put(message);
        
        
        String appToken = NBSGlobalSettings.getInstance().getToken();
       // Without a token no upload is attempted, and the crash is only logged.
       if(!StringUtil.isEmpty(appToken)){
            try {
				NBSHttpUtils.getInstance(context).getString(context, NBSHttpUtils.NetworkMessageType.mobileDiagnosticsData,appToken , jsonArray.toString());
			} catch (InterruptedIOException e) {
				e.printStackTrace();
			} catch (NBSTransportException e) {
				e.printStackTrace();
			}
       }
       
    }

    /**
     * Properties holding reason, sourceLine and timestamp as strings. sessionID and eventTime are
     * added only when copied from a stored match.
     */
    class CrashInstance extends Properties {

        private static final long serialVersionUID = 1L;

        private static final String EVENT_TIME = "eventTime";
        private static final String FILE_NAME_PATTERN = "crashInstance.";
        private static final String REASON = "reason";
        private static final String SOURCE_LINE = "sourceLine";
        private static final String SESSION_ID = "sessionID";
        private static final String TIMESTAMP = "timestamp";

        /**
         * The timestamp is stored as its decimal string so that Properties can save it.
         */
        CrashInstance(String reason, String sourceLine, long timestamp) {
            setProperty(REASON, reason);
            setProperty(SOURCE_LINE, sourceLine);
            setProperty(TIMESTAMP, String.valueOf(timestamp));
        }

        private CrashInstance() {
        }

        private File getCacheLocation() {
            File cacheFolder = null;
            Context c = NBSGlobalSettings.getInstance().getContext();
            if (c != null) {
                cacheFolder = c.getCacheDir();
            }
            return cacheFolder;
        }

        /**
         * Scans cache files named crashInstance.* and stops at the first one whose reason and
         * source line match. If that match is a week or more away from this timestamp, its file is
         * deleted and the crash counts as new. A closer match copies its timestamp, sessionID and
         * eventTime here and marks the crash as a repeat. Unreadable files are skipped.
         */
        boolean isNewCrash() {
            File cacheFolder = getCacheLocation();

            boolean isNew = true;

            File[] crashFiles = cacheFolder.listFiles(new FileFilter() {

                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().startsWith(FILE_NAME_PATTERN);
                }
            });

            if (crashFiles == null || crashFiles.length < 1) {
                return isNew = true;
            }

            for (File f : crashFiles) {
                Log.d(LOGTAG, "checking " + f.getAbsolutePath());
                CrashInstance ci = readCrashInstance(f);
                if (ci != null && equalsIgnoreTime(ci)) {
                    if (isExpired(getTimestamp(), ci.getTimestamp())) {
                        boolean r = f.delete();
                        if (!r) {
                            Log.d(LOGTAG, "Failed to delete " + f.getAbsolutePath());
                        }
                    } else {
                        setProperty(TIMESTAMP, ci.getProperty(TIMESTAMP));
                        setProperty(SESSION_ID, ci.getProperty(SESSION_ID));
                        setProperty(EVENT_TIME, ci.getProperty(EVENT_TIME));

                        isNew = false;
                    }

                    break;
                }
            }

            return isNew;
        }

        private long getTimestamp() {
            return parseLongProperty(TIMESTAMP);
        }

        boolean equals(CrashInstance i) {
            return equalsIgnoreTime(i) && !isExpired(getTimestamp(), i.getTimestamp());
        }

        /**
         * A null reason or source line on this side matches anything, because the other side is
         * only compared when this side has a value.
         */
        boolean equalsIgnoreTime(CrashInstance i) {
            boolean isSame = false;
            if (i != null) {
                boolean isReasonSame = true;
                String s = getProperty(REASON);
                if (s != null) {
                    isReasonSame = s.equals(i.getProperty(REASON));
                }

                boolean isSourceLineSame = true;
                s = getProperty(SOURCE_LINE);
                if (s != null) {
                    isSourceLineSame = s.equals(i.getProperty(SOURCE_LINE));
                }

                isSame = isReasonSame && isSourceLineSame;
            }
            return isSame;
        }

        // true when the two timestamps are at least one week apart
        private boolean isExpired(long now, long savedTimestamp) {
            long timesinceCrash = now - savedTimestamp;
            if (timesinceCrash < 0) {
                timesinceCrash = -1 * timesinceCrash;
            }
            long oneWeek = 7 * 24 * 60 * 60 * 1000;
            boolean r = timesinceCrash >= oneWeek;

            return r;
        }

        /**
         * Any failure to open or parse the file yields null rather than a partly loaded instance.
         */
        private CrashInstance readCrashInstance(File fileName) {
            CrashInstance crashInstance = null;

            try {
                crashInstance = new CrashInstance();
                FileInputStream in = new FileInputStream(fileName);
                try {
                    crashInstance.load(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                crashInstance = null;
            }

            return crashInstance;
        }

        /**
         * The file name ends with the timestamp string, e.g. crashInstance.12345. A failure is
         * logged and returns false.
         */
        private boolean storeCrashInstance() {
            boolean r = true;

            File cacheFolder = getCacheLocation();
            try {
                FileOutputStream out = new FileOutputStream(cacheFolder.getAbsolutePath() + File.separator + FILE_NAME_PATTERN + getProperty(TIMESTAMP));
                try {
                    store(out, null);
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                Log.d(LOGTAG, "Failed to save crash file", e);
                r = false;
            }

            return r;
        }

        /**
         * A missing or non-numeric value gives 0, so an instance without a timestamp compares as
         * time zero.
         */
        private long parseLongProperty(String key) {
            long r = 0;
            try {
                r = Long.parseLong(getProperty(key));
            } catch (Exception e) {
                // failed to parse the value, return 0.
            }

            return r;
        }
    }
}
