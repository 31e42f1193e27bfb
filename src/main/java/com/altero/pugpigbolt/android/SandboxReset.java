/*
 * Wipes the app's storage directories once, in two phases across launches, using marker files in
 * the files directory. On a launch with neither marker, entries in each directory are renamed with
 * a ".PugpigBoltSandboxReset" suffix, except for excluded names. The started marker is written if
 * anything was renamed, otherwise the done marker. On a launch that finds the started marker, a
 * new thread deletes the suffixed entries, writes done and removes started. Once done exists, only
 * the files directory is recorded and nothing else runs.
 */
package com.altero.pugpigbolt.android;

import android.content.Context;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class SandboxReset {
    private final static String MARK_STARTED  = "PugpigBoltSandboxReset.started";
    private final static String MARK_DONE     = "PugpigBoltSandboxReset.done";
    private final static String MARK_TO_CLEAN = ".PugpigBoltSandboxReset";
    private final static String FILES_DIR     = "FilesDir";

    /**
     * Created lazily with no synchronization. The deletion thread uses this instance.
     */
    private static SandboxReset sharedInstance = null;

    public static SandboxReset sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new SandboxReset();
        }
        return sharedInstance;
    }

    private final Map<String, File> fileDirs = new HashMap<>();


    public void onApplicationCreate(Context context) {
        // An empty map means the first call in this process. The files-directory entry added next
        // makes later calls do nothing.
        if (fileDirs.size() == 0) {
            App.getLog().d("Checking sandbox");
            fileDirs.put(FILES_DIR, context.getFilesDir());

            // The done marker means the reset has finished, so the other directories are not even
            // collected.
            if (!FileUtils.fileExistsAtPath(getFilesDirPath() + MARK_DONE)) {
                initFileDirs(context);
                if (!FileUtils.fileExistsAtPath(getFilesDirPath() + MARK_STARTED)) {
                    // Marking only renames entries, on the calling thread. Deletion waits until a
                    // launch finds the started marker.
                    int marked = markAllUnwantedFiles();
                    if (marked > 0) {
                        markAsStarted();
                    } else {
                        markAsDone();
                    }
                } else {
                    // Deletion runs off the calling thread. It uses sharedInstance, whose
                    // directory map was filled above when callers go through sharedInstance().
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            sharedInstance.cleanUp();
                        }
                    }).start();
                }
            }
            App.getLog().i("Sandbox Done");
        }
    }


    private void initFileDirs(Context context) {
        fileDirs.put("CacheDir",            context.getCacheDir());
        fileDirs.put("ObbDir",              context.getObbDir());
        // External directories can be null when external storage is unavailable. Both loops skip
        // null entries.
        fileDirs.put("ExternalFilesDir",    context.getExternalFilesDir(null));
        fileDirs.put("ExternalCacheDir",    context.getExternalCacheDir());
        fileDirs.put("CodeCacheDir",        context.getCodeCacheDir());
        fileDirs.put("NoBackupFilesDir",    context.getNoBackupFilesDir());
    }


    private int markAllUnwantedFiles() {
        App.getLog().i("Mark all files start");
        int marked = 0;
        for(String key : fileDirs.keySet()) {
            File dir = fileDirs.get(key);
            if (dir == null) {
                continue;
            }
            // listFiles gives null for a directory that cannot be listed, and such a directory is
            // skipped.
            File content[] = dir.listFiles();
            if (content == null) {
                continue;
            }

            for (File entry : content) {
                // Skipped entries keep their names and so survive both phases. For example, in a
                // directory holding "classes.dex", "PugpigBolt.log" and "editions", only
                // "editions" is renamed.
                if (entry.getName().endsWith(".dex")                                                            // dalvik
                    || (key.equals(FILES_DIR) && entry.getName().equals("instant-run"))                         // Instant Run
                    || entry.getName().equals("PugpigBolt.log")                                                 // Logs
                    || entry.getName().equals(".Fabric")                                                        // Fabric
                    || entry.getName().equals("generatefid.lock")
                    || entry.getName().equals(".com.google.firebase.crashlytics")
                    || entry.getName().startsWith("androidx.")
                    || entry.getName().endsWith("AudioDownloadData")                                            // Audio
                ) {
                    continue;
                }
                App.getLog().i("Mark clean = %s", entry.getAbsolutePath());
                File markedFile = new File(entry.getAbsolutePath() + MARK_TO_CLEAN);
                // Only successful renames are counted. If none succeed, the count is 0 and the
                // caller writes done instead of started.
                if (entry.renameTo(markedFile)) {
                    marked += 1;
                }
            }
        }
        App.getLog().i("Mark all files done = %s", marked);
        return marked;
    }


    private void removeDir(File dir){
        if (dir == null || !dir.exists()) {
            return;
        }
        String content[] = dir.list();
        if (content == null) {
            return;
        }
        for (String name : content) {
            // Only suffixed entries are deleted, so files created after marking are kept.
            if (name.endsWith(MARK_TO_CLEAN)) {
                try {
                    App.getLog().i("Clearing %s", dir.getName() + "/" + name.replace(MARK_TO_CLEAN, ""));
                    // Each failure is logged on its own, so one failed entry does not stop the
                    // rest.
                    FileUtils.removeItemAtPath(dir.getAbsolutePath() + "/" + name);
                } catch (Exception ex) {
                    App.getLog().i("Error %s", ex.getMessage());
                }
            }
        }
    }


    private void cleanUp(){
        App.getLog().i("Clean up start");

        for(File dir : fileDirs.values()) {
            if (dir != null) {
                removeDir(dir);
            }
        }

        // Done is written even if some deletions failed, so cleanup is not retried on later
        // launches.
        markAsDone();
        App.getLog().i("Clean up done");
    }


    private void markAsStarted() {
        FileUtils.writeToFile(new byte[0], getFilesDirPath() + MARK_STARTED);
    }


    private void markAsDone() {
        // Done is written before started is removed. If the process stops in between, done already
        // exists and the next launch skips everything.
        FileUtils.writeToFile(new byte[0], getFilesDirPath() + MARK_DONE);
        FileUtils.removeItemAtPath(getFilesDirPath() + MARK_STARTED);
    }


    private String getFilesDirPath() {
        // Depends on the FILES_DIR entry, which onApplicationCreate adds before calling any method
        // that uses this.
        return fileDirs.get(FILES_DIR).getPath() + "/";
    }

}
