/*
 * STAND-IN for part of the ExoPlayer 2.10 API (com.google.android.exoplayer2), which the served
 * versions no longer have: only the members this project calls, playing through
 * android.media.MediaPlayer and downloading over plain HTTP.
 */
package com.google.android.exoplayer2.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.scheduler.Requirements;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads each request's URI through the data source into a file of its own in the download
 * folder, one thread a download. Listeners hear of changes on the main thread.
 */
public final class DownloadManager {
    private final Context context;
    private final File folder;
    private final DataSource.Factory dataSourceFactory;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Downloads live only in this map, so they are lost with the manager, unlike ExoPlayer, which
     * keeps its download index in a database across restarts.
     */
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private Requirements requirements = new Requirements(Requirements.NETWORK);
    private boolean paused;

    public interface Listener {
        default void onDownloadChanged(DownloadManager downloadManager, Download download) {
        }

        default void onDownloadRemoved(DownloadManager downloadManager, Download download) {
        }
    }

    public DownloadManager(Context context, File folder, DataSource.Factory dataSourceFactory) {
        this.context = context.getApplicationContext();
        this.folder = folder;
        this.dataSourceFactory = dataSourceFactory;
        folder.mkdirs();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** The file a download is written to. */
    public File getDownloadFile(String id) {
        return new File(folder, Integer.toHexString(id.hashCode()) + "-" + id.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    public synchronized void addDownload(DownloadRequest request) {
        Task task = tasks.get(request.id);
        if (task != null && task.state != Download.STATE_FAILED && task.state != Download.STATE_STOPPED) {
            return;
        }
        task = new Task(request);
        tasks.put(request.id, task);
        changed(task);
        startTasks();
    }

    public synchronized void removeDownload(String id) {
        Task task = tasks.remove(id);
        if (task == null) {
            return;
        }
        task.cancel();
        task.state = Download.STATE_REMOVING;
        getDownloadFile(id).delete();
        final Download removed = task.snapshot();
        main.post(() -> {
            for (Listener listener : listeners) {
                listener.onDownloadRemoved(this, removed);
            }
        });
    }

    public synchronized void pauseDownloads() {
        paused = true;
        for (Task task : tasks.values()) {
            if (task.state == Download.STATE_DOWNLOADING) {
                task.cancel();
                task.state = Download.STATE_QUEUED;
                changed(task);
            }
        }
    }

    public synchronized void resumeDownloads() {
        paused = false;
        startTasks();
    }

    public synchronized void setRequirements(Requirements requirements) {
        this.requirements = requirements;
        startTasks();
    }

    public synchronized Download getDownload(String id) {
        Task task = tasks.get(id);
        return task == null ? null : task.snapshot();
    }

    public synchronized List<Download> getDownloads() {
        List<Download> downloads = new ArrayList<>();
        for (Task task : tasks.values()) {
            downloads.add(task.snapshot());
        }
        return downloads;
    }

    /** The downloads not yet finished. */
    public synchronized List<Download> getCurrentDownloads() {
        List<Download> downloads = new ArrayList<>();
        for (Task task : tasks.values()) {
            if (task.state == Download.STATE_QUEUED || task.state == Download.STATE_DOWNLOADING) {
                downloads.add(task.snapshot());
            }
        }
        return downloads;
    }

    private void startTasks() {
        // Requirements are checked only when a download is added or resumed or the requirements
        // are set, with no watcher that restarts downloads once the network returns, as
        // ExoPlayer's manager has.
        if (paused || !requirements.checkRequirements(context)) {
            return;
        }
        // Starts every queued download at once, with no limit on parallel downloads like
        // ExoPlayer's.
        for (Task task : tasks.values()) {
            if (task.state == Download.STATE_QUEUED && task.thread == null) {
                task.start();
            }
        }
    }

    private void changed(Task task) {
        final Download download = task.snapshot();
        main.post(() -> {
            for (Listener listener : listeners) {
                listener.onDownloadChanged(this, download);
            }
        });
    }

    private final class Task implements Runnable {
        final DownloadRequest request;
        volatile int state = Download.STATE_QUEUED;
        volatile long contentLength = -1;
        volatile long bytesDownloaded;
        Thread thread;

        Task(DownloadRequest request) {
            this.request = request;
        }

        Download snapshot() {
            return new Download(request, state, contentLength, bytesDownloaded);
        }

        void start() {
            state = Download.STATE_DOWNLOADING;
            // A restarted download always begins again from byte 0, and the FileOutputStream
            // truncates the earlier file.
            bytesDownloaded = 0;
            thread = new Thread(this, "ExoPlayer:Download");
            thread.start();
            changed(this);
        }

        void cancel() {
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
        }

        @Override
        public void run() {
            Thread self = Thread.currentThread();
            File file = getDownloadFile(request.id);
            DataSource source = dataSourceFactory.createDataSource();
            boolean done = false;
            try (OutputStream out = new FileOutputStream(file)) {
                contentLength = source.open(request.uri);
                byte[] buffer = new byte[8192];
                for (int n; !self.isInterrupted() && (n = source.read(buffer, 0, buffer.length)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytesDownloaded += n;
                }
                done = !self.isInterrupted();
            } catch (IOException e) {
                // One IOException fails the download outright, with none of the retries ExoPlayer
                // makes before reporting a failure.
                done = false;
            } finally {
                try {
                    source.close();
                } catch (IOException ignored) {
                    // the download's result stands
                }
            }
            synchronized (DownloadManager.this) {
                if (thread != self) {
                    return;
                }
                thread = null;
                if (done) {
                    contentLength = bytesDownloaded;
                    state = Download.STATE_COMPLETED;
                } else {
                    file.delete();
                    state = Download.STATE_FAILED;
                }
                changed(this);
            }
        }
    }
}
