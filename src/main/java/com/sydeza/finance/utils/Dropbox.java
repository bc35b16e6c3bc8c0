package com.sydeza.finance.utils;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sydeza.finance.SydezaFinanceApplication;
import com.sydeza.finance.database.DataBase;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderLongpollResult;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Automatic sync of the open base through its cloud folder, DataBase.cloudFolder(), with the
 * client DataBase.DropboxClient. The folder holds "main", a full copy of the base, and the parts
 * "<ID>.<time stamp>" that each copy exports. Every thread does nothing while there is no client
 * (no token, no subscription, or the base is closed).
 */
public class Dropbox {

    public interface ListFilesListener {
        void onListFilesDone(ArrayList<FolderMetadata> files, String error);
    }

    public interface DownloadFileListener {
        void onDownloadDone(String error);
    }

    /**
     * The running watch on the cloud folder; null while automatic sync is stopped.
     */
    public static LongPollThread LongPollThread;

    /**
     * Uploads, downloads and deletions run one at a time, since they share the local folders.
     */
    private static final Object Lock = new Object();

    /**
     * The request settings for a cloud client. When the system property
     * com.sydeza.finance.cloudServer holds a base URL (such as http://127.0.0.1:PORT), every call
     * goes to that server in place of the SDK's own hosts.
     */
    public static DbxRequestConfig requestConfig(String clientIdentifier) {
        String server = System.getProperty("com.sydeza.finance.cloudServer");
        if (server == null)
            return new DbxRequestConfig(clientIdentifier);
        return DbxRequestConfig.newBuilder(clientIdentifier).withHttpRequestor(new ServerRequestor(server)).build();
    }

    /**
     * Sends each call to the server's base URL instead of the scheme and host that the SDK built.
     */
    private static class ServerRequestor extends HttpRequestor {
        private final String Server;

        ServerRequestor(String server) {
            Server = server.replaceFirst("/+$", "");
        }

        private String move(String url) {
            return Server + url.replaceFirst("^https?://[^/]+", "");
        }

        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.doGet(move(url), headers);
        }

        @Override
        public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPost(move(url), headers);
        }

        @Override
        public Uploader startPostInStreamingMode(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPostInStreamingMode(move(url), headers);
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            return StandardHttpRequestor.INSTANCE.startPut(move(url), headers);
        }
    }

    /**
     * Stores the account's e-mail address in the base (DataBase.syncSetAccount).
     */
    public static class UpdateAccountInfoThread extends Thread {
        @Override
        public void run() {
            DbxClientV2 client = DataBase.DropboxClient;
            if (client == null)
                return;
            try {
                String email = client.users().getCurrentAccount().getEmail();
                // The base may have been closed or changed meanwhile.
                if (client == DataBase.DropboxClient)
                    DataBase.syncSetAccount(email);
            } catch (DbxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads every file waiting in DataBase.uploadFolder() to the cloud folder, replacing the file
     * of that name there, and removes each local copy once it is uploaded.
     */
    public static class UploadFilesThread extends Thread {
        @Override
        public void run() {
            synchronized (Lock) {
                DbxClientV2 client = DataBase.DropboxClient;
                if (client == null || DataBase.CacheFolder == null)
                    return;
                String cloudFolder = DataBase.cloudFolder();
                File[] files = new File(DataBase.uploadFolder()).listFiles();
                if (files == null)
                    return;
                for (File file : files) {
                    try (InputStream in = new FileInputStream(file)) {
                        client.files().uploadBuilder(cloudFolder + "/" + file.getName())
                                .withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
                    } catch (DbxException | IOException e) {
                        // Kept for the next upload.
                        e.printStackTrace();
                        continue;
                    }
                    file.delete();
                }
            }
        }
    }

    /**
     * Brings the other copies' changes in: a full copy "main" not merged yet (or any, with
     * fullSync) is merged with SynchronizeFromFile, then each part of this base that is not here
     * yet is downloaded into the cache folder and imported, oldest first. The screens are told
     * when anything came in, and the listener, if any, gets the error or null.
     */
    public static class DownloadAndSyncThread extends Thread {
        private final WeakReference<DownloadFileListener> Listener;
        private final boolean FullSync;

        public DownloadAndSyncThread(DownloadFileListener listener, boolean fullSync) {
            Listener = new WeakReference<>(listener);
            FullSync = fullSync;
        }

        @Override
        public void run() {
            String error = null;
            synchronized (Lock) {
                DbxClientV2 client = DataBase.DropboxClient;
                if (client != null && DataBase.CacheFolder != null) {
                    try {
                        if (sync(client, DataBase.CacheFolder))
                            dataUpdated();
                    } catch (DbxException | IOException e) {
                        error = e.getLocalizedMessage();
                        e.printStackTrace();
                    }
                }
            }

            final String result = error;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (Listener.get() != null)
                        Listener.get().onDownloadDone(result);
                }
            });
        }

        private boolean sync(DbxClientV2 client, String cacheFolder) throws DbxException, IOException {
            ArrayList<FileMetadata> files = new ArrayList<>();
            ListFolderResult result = client.files().listFolder(DataBase.cloudFolder());
            while (true) {
                for (Metadata metadata : result.getEntries())
                    if (metadata instanceof FileMetadata)
                        files.add((FileMetadata) metadata);
                if (!result.getHasMore())
                    break;
                result = client.files().listFolderContinue(result.getCursor());
            }
            // "main" sorts before the parts, which sort by time stamp as getLocalParts() does.
            Collections.sort(files, new Comparator<FileMetadata>() {
                @Override
                public int compare(FileMetadata a, FileMetadata b) {
                    return a.getName().equals("main") ? -1 : b.getName().equals("main") ? 1 : a.getName().compareTo(b.getName());
                }
            });

            boolean updated = false;
            boolean mainMerged = false;
            ArrayList<String> localParts = DataBase.getLocalParts();
            ArrayList<String> cloudParts = new ArrayList<>();
            String prefix = DataBase.GetID() + ".";
            File download = new File(cacheFolder, "download.tmp");
            for (FileMetadata file : files) {
                if (file.getName().equals("main")) {
                    if (FullSync || !file.getRev().equals(DataBase.Preferences.getString(Utils.DROPBOX_FILE_REVISION, ""))) {
                        download(client, file.getPathLower(), download);
                        if (DataBase.SynchronizeFromFile(download.getAbsolutePath(), true) == DataBase.ERR_OK) {
                            DataBase.Preferences.edit().putString(Utils.DROPBOX_FILE_REVISION, file.getRev()).apply();
                            updated = mainMerged = true;
                        }
                        download.delete();
                    }
                } else if (file.getName().startsWith(prefix)) {
                    cloudParts.add(file.getName());
                    if (!localParts.contains(file.getName())) {
                        // Downloaded under another name first, so a broken download is never
                        // taken for a part.
                        download(client, file.getPathLower(), download);
                        File part = new File(cacheFolder, file.getName());
                        download.renameTo(part);
                        DataBase.ImportAutoSyncData(part.getAbsolutePath(), true);
                        updated = true;
                    }
                }
            }

            // The merged full copy holds the parts that were removed from the cloud with its
            // upload; parts still waiting for upload stay.
            if (mainMerged) {
                ArrayList<String> removed = new ArrayList<>();
                for (String part : localParts)
                    if (!cloudParts.contains(part) && !new File(DataBase.uploadFolder(), part).exists())
                        removed.add(part);
                DataBase.removeLocalParts(removed);
            }
            return updated;
        }

        private static void download(DbxClientV2 client, String cloudFile, File localFile) throws DbxException, IOException {
            try (OutputStream out = new FileOutputStream(localFile)) {
                client.files().download(cloudFile).download(out);
            }
        }

        /**
         * The merged changes are saved with the next autosave, and the screens reload now or,
         * in the background, when the app comes back.
         */
        private static void dataUpdated() {
            DataBase.SetModified(true);
            if (!SydezaFinanceApplication.AppInBackgound)
                LocalBroadcastManager.getInstance(SydezaFinanceApplication.Context).sendBroadcast(new Intent("com.sydeza.finance.UpdateDataBroadcast"));
            else
                SydezaFinanceApplication.SendUpdateBroadcast = true;
        }
    }

    /**
     * Deletes the named files (parts) from the cloud folder.
     */
    public static class DeleteFilesThread extends Thread {
        private final ArrayList<String> Files;

        public DeleteFilesThread(ArrayList<String> files) {
            Files = files;
        }

        @Override
        public void run() {
            synchronized (Lock) {
                DbxClientV2 client = DataBase.DropboxClient;
                if (client == null || DataBase.FileName == null)
                    return;
                String cloudFolder = DataBase.cloudFolder();
                for (String name : Files) {
                    try {
                        client.files().deleteV2(cloudFolder + "/" + name);
                    } catch (DbxException e) {
                        // A file that is gone already needs nothing more.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Watches the cloud folder until it is interrupted or replaced (StopAutomaticSync) or the base
     * is closed: each change starts a DownloadAndSyncThread. The server holds each poll open for up
     * to 30 seconds.
     */
    public static class LongPollThread extends Thread {
        private static final long RETRY_DELAY = 60000;

        @Override
        public void run() {
            String cursor = null;
            DbxClientV2 client = DataBase.DropboxClient;
            while (!isInterrupted() && Dropbox.LongPollThread == this && client != null && client == DataBase.DropboxClient) {
                try {
                    if (cursor == null)
                        cursor = client.files().listFolderGetLatestCursor(DataBase.cloudFolder()).getCursor();
                    ListFolderLongpollResult result = client.files().listFolderLongpoll(cursor, 30);
                    if (result.getChanges()) {
                        // Moves the cursor past the changes, so the next poll waits for new ones.
                        ListFolderResult changes;
                        do {
                            changes = client.files().listFolderContinue(cursor);
                            cursor = changes.getCursor();
                        } while (changes.getHasMore());
                        if (!isInterrupted() && Dropbox.LongPollThread == this)
                            new DownloadAndSyncThread(null, false).start();
                    }
                    if (result.getBackoff() != null)
                        Thread.sleep(result.getBackoff() * 1000);
                } catch (DbxException e) {
                    // No folder yet or no network: tried again later.
                    e.printStackTrace();
                    cursor = null;
                    try {
                        Thread.sleep(RETRY_DELAY);
                    } catch (InterruptedException ie) {
                        break;
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
            // A closed base leaves the next StartAutomaticSync free to watch the next one.
            if (Dropbox.LongPollThread == this)
                Dropbox.LongPollThread = null;
        }
    }
}
