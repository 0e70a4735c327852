/*
 * Starts and stops an external Xray core as a child process, held by a lazily created singleton.
 * startXray first stops any core it started, then writes the given configuration to config.json in
 * the files directory. It runs the first binary found in a fixed list of locations with that file.
 * stopXray destroys the process and clears the running flag.
 */
package com.obralia.network;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class XrayCoreManager {
    private static final String TAG = "AllGoodXrayCore";
    private static XrayCoreManager instance;

    private Process xrayProcess;
    /**
     * Set only after pb.start() succeeds and cleared by stopXray or a failed start; nothing here
     * updates it if the process exits by itself.
     */
    private boolean isCoreRunning = false;

    public static synchronized XrayCoreManager getInstance() {
        if (instance == null) {
            instance = new XrayCoreManager();
        }
        return instance;
    }

    public boolean isRunning() {
        return isCoreRunning;
    }

    public boolean startXray(Context context, String vlessConfigJson, int tunFd) {
        if (isCoreRunning) {
            stopXray();
        }

        try {
            File configFile = new File(context.getFilesDir(), "config.json");
            // Each start overwrites the file, and getBytes encodes with the platform default
            // charset.
            try (FileOutputStream fos = new FileOutputStream(configFile)) {
                fos.write(vlessConfigJson.getBytes());
            }

            String nativeLibDir = context.getApplicationInfo().nativeLibraryDir;
            File[] candidatePaths = {
                new File(nativeLibDir, "libxray.so"),
                new File(nativeLibDir, "libv2ray.so"),
                new File(context.getFilesDir(), "xray"),
                new File(context.getFilesDir(), "libxray.so"),
                new File(context.getCacheDir(), "xray")
            };

            File executableToRun = null;
            // Candidates are tried in array order, so a binary in nativeLibraryDir wins over
            // copies in files or cache, and directories are skipped.
            for (File candidate : candidatePaths) {
                if (candidate != null && candidate.exists() && candidate.isFile()) {
                    executableToRun = candidate;
                    break;
                }
            }

            if (executableToRun != null) {
                // Files placed in the files or cache directory need the execute bit before
                // ProcessBuilder can run them.
                executableToRun.setExecutable(true);

                ProcessBuilder pb = new ProcessBuilder(
                        executableToRun.getAbsolutePath(),
                        "run",
                        "-config",
                        configFile.getAbsolutePath()
                );

                pb.environment().put("V2RAY_LOCATION_ASSET", context.getFilesDir().getAbsolutePath());
                // stderr is merged into stdout, and that one stream is discarded: a pipe that
                // nobody reads would fill up and block the core as it writes its log.
                pb.redirectErrorStream(true);
                pb.redirectOutput(new File("/dev/null"));

                xrayProcess = pb.start();
                isCoreRunning = true;
                Log.i(TAG, "Native Xray-core started successfully: PID " + xrayProcess.hashCode());

                return true;
            } else {
                Log.e(TAG, "libxray.so binary not found in " + nativeLibDir);
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to start Xray core", e);
            isCoreRunning = false;
            return false;
        }
    }

    public void stopXray() {
        if (xrayProcess != null) {
            try {
                // destroy does not wait for the process to exit; with no process, the method only
                // clears the flag and logs.
                xrayProcess.destroy();
            } catch (Exception ignored) {
            }
            xrayProcess = null;
        }
        isCoreRunning = false;
        Log.i(TAG, "Xray core stopped");
    }
}
