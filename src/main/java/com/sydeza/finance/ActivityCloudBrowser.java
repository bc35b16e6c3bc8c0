/*
 * Lets the user choose a Dropbox folder whose name ends in ".sync" and download that folder's
 * "main" file into app storage as a ".pfd" file, then closes. Without a client, updateFiles starts
 * Dropbox sign-in. On return, onResume builds the shared static client from the token and lists
 * the folders again. Listing and downloading run on worker threads that post results back to the
 * main thread. onListFilesDone fills Files and the adapter through displayData, and onDownloadDone
 * either finishes the activity or shows the error. If a base is open without a client, onResume
 * also saves a copy of it and turns on its sync.
 */
package com.sydeza.finance;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sydeza.finance.database.DataBase;
import com.sydeza.finance.utils.Dropbox;
import com.sydeza.finance.utils.Utils;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActivityCloudBrowser extends AppCompatActivity implements Toolbar.OnMenuItemClickListener, Dropbox.ListFilesListener, Dropbox.DownloadFileListener {
    private View ProgressView;
    /**
     * Static so both nested thread classes can reach it. It is null until onResume sees a token,
     * and it outlives each activity instance.
     */
    static DbxClientV2 DropboxClient;
    private RecyclerView RecyclerView;
    /**
     * The folders shown in the list. It is replaced on create, restore and each listing, and the
     * adapter gets the same array reference.
     */
    private FolderMetadata[] Files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the theme is in place when the layout is inflated.
        super.setTheme(R.style.Theme_MyApp);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_browser);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The menu's refresh item is handled in onMenuItemClick.
        toolbar.inflateMenu(R.menu.activity_cloud_browser);
        toolbar.setTitle("Dropbox");
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ProgressView = findViewById(android.R.id.progress);
        RecyclerView = findViewById(R.id.recycler_view);
        RecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty; displayData later hands it Files.
        RecyclerView.setAdapter(new FilesArrayAdapter());

        // A fresh start lists the folders or starts sign-in. A restore rebuilds the list from the
        // saved names and ids without a network call; both arrays were saved together, so they
        // have the same length.
        if (savedInstanceState == null) {
            Files = new FolderMetadata[0];
            updateFiles();
        }
        else {
            String[] names = savedInstanceState.getStringArray("Files"), ids = savedInstanceState.getStringArray("FileIDs");
            Files = new FolderMetadata[names.length];
            for (int i = 0; i < names.length; i++)
                Files[i] = new FolderMetadata(names[i], ids[i]);
            displayData();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so the stored language settings apply to every resource this
        // activity loads. An unset setting is passed as an empty string.
        SharedPreferences prefs = SydezaFinanceApplication.Preferences;
        String lang = prefs.getString("ApplicationLanguage", "");
        String country = prefs.getString("ApplicationLanguageCountry", "");
        super.attachBaseContext(Utils.SetLanguage(base, lang, country));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // FolderMetadata is not Serializable: the names and ids, all that the list uses, are saved.
        String[] names = new String[Files.length], ids = new String[Files.length];
        for (int i = 0; i < Files.length; i++) {
            names[i] = Files[i].getName();
            ids[i] = Files[i].getId();
        }
        outState.putStringArray("Files", names);
        outState.putStringArray("FileIDs", ids);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Non-null after the Dropbox sign-in activity returns here. Each resume that has a token
        // replaces the client and lists the folders again.
        String accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            DbxRequestConfig requestConfig = Dropbox.requestConfig("SydezaFinance/Android");
            DropboxClient = new DbxClientV2(requestConfig, accessToken);
            // Started for the open base (from the drawer): it syncs through this account, and its
            // full copy goes into its cloud folder as "main", where other devices open it from;
            // the copy is saved before this device's token and sync switch go into the base.
            if (DataBase.IsOpened() && DataBase.DropboxClient == null) {
                File main = new File(DataBase.uploadFolder(), "main");
                DataBase.SaveAs(main.getPath());
                setupSync(accessToken);
                // A client that is still null after setupSync means sync was not set up, so the
                // saved copy is deleted rather than uploaded.
                if (DataBase.DropboxClient != null)
                    new Dropbox.UploadFilesThread().start();
                else
                    main.delete();
            }
            updateFiles();
        }
    }

    /**
     * Stores the token in the open base and turns its automatic sync on; the base's client is
     * made as at opening, behind the same subscription check.
     */
    static void setupSync(String accessToken) {
        DataBase.syncSetToken(accessToken);
        DataBase.SetAutoSyncEnabled(true);
        DataBase.initDropbox();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_refresh:
                updateFiles();
                break;
        }
        // Returns false even for refresh, reporting the click as not consumed.
        return false;
    }

    public void updateFiles() {
        if (DropboxClient == null) {
            // Sign-in leaves this activity; on return, onResume creates the client and calls
            // updateFiles again.
            Auth.startOAuth2Authentication(this, "YOUR_DROPBOX_APP_KEY");
        }
        else {
            // The progress view stays visible until displayData fades it out.
            ProgressView.setVisibility(View.VISIBLE);
            new ListFilesThread(this).start();
        }
    }

    @Override
    public void onListFilesDone(ArrayList<FolderMetadata> files, String error) {
        if (error != null)
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        // On error the list still replaces the old one with whatever entries were gathered before
        // the failure, which may be none.
        Files = files.toArray(new FolderMetadata[0]);
        displayData();
    }

    @Override
    public void onDownloadDone(String error) {
        // On failure the list is shown again so another folder can be tried; on success the
        // activity closes.
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            displayData();
        }
        else
            finish();
    }

    public void displayData() {
        Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                ProgressView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        // The fade only runs if the view is visible, and its end listener sets GONE so the view
        // does not return after the animation. The adapter is updated at once, either way.
        if (ProgressView.getVisibility() == View.VISIBLE)
            ProgressView.startAnimation(fadeOut);
        ((FilesArrayAdapter) RecyclerView.getAdapter()).setData(Files);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hides the progress view after returning from another activity, such as sign-in.
        displayData();
    }

    //region Thread
    public static class ListFilesThread extends Thread {
        /**
         * Weak, so a running thread does not keep a closed activity alive; if the activity is
         * gone, the result is dropped.
         */
        WeakReference<Dropbox.ListFilesListener> Listener;
        String Error;

        ListFilesThread(Dropbox.ListFilesListener listener) {
            Listener = new WeakReference<>(listener);
            Error = null;
        }

        public void run() {
            final ArrayList<FolderMetadata> files = new ArrayList<>();

            if (DropboxClient != null) {
                try {
                    // Lists the root folder and follows the cursor page by page until hasMore is
                    // false, keeping only folders named "*.sync".
                    ListFolderResult result = DropboxClient.files().listFolder("");
                    while (true) {
                        boolean hasMore = result.getHasMore();
                        for (Metadata metadata : result.getEntries()) {
                            if (metadata instanceof FolderMetadata) {
                                if (metadata.getName().endsWith(".sync"))
                                    files.add((FolderMetadata) metadata);
                            }
                        }
                        if (!hasMore)
                            break;
                        result = DropboxClient.files().listFolderContinue(result.getCursor());
                    }
                } catch (DbxException e) {
                    Error = e.getLocalizedMessage();
                    e.printStackTrace();
                }
            }

            // The callback runs on the main thread because the listener updates views.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (Listener.get() != null)
                        Listener.get().onListFilesDone(files, Error);
                }
            });
        }
    }

    public static class DownloadFileThread extends Thread {
        WeakReference<Dropbox.DownloadFileListener> Listener;
        String Error;

        String CloudFile;
        String LocalFile;

        DownloadFileThread(Dropbox.DownloadFileListener listener, String cloudFile, String localFile) {
            Listener = new WeakReference<>(listener);
            CloudFile = cloudFile;
            LocalFile = localFile;
        }

        public void run() {
            if (DropboxClient != null) {
                // Creates or truncates the local file before downloading, and the stream is closed
                // when the block exits. Error stays null on success.
                try (FileOutputStream fs = new FileOutputStream(LocalFile)) {
                    DropboxClient.files().download(CloudFile).download(fs);
                } catch (DbxException | IOException e) {
                    Error = e.getLocalizedMessage();
                    e.printStackTrace();
                }
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (Listener.get() != null)
                        Listener.get().onDownloadDone(Error);
                }
            });
        }
    }
    //endregion

    //region Adapter
    private class FilesArrayAdapter extends RecyclerView.Adapter<FileViewHolder> {
        /**
         * The adapter's own array, empty until setData. setData stores the reference it is given,
         * without copying it.
         */
        FolderMetadata[] Files = new FolderMetadata[0];

        @NonNull
        @Override
        public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_file, parent, false);
            return new FileViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
            holder.bindData(Files[position]);
        }

        @Override
        public int getItemCount() {
            return Files.length;
        }

        public void setData(FolderMetadata[] files) {
            Files = files;
            // Rebinds every row, because the whole array may have changed.
            notifyDataSetChanged();
        }
    }

    private class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView NameText;
        TextView CommentText;
        ImageView CloudIcon;
        /**
         * The folder bound to this row, read by onClick to build the paths.
         */
        FolderMetadata Metadata;

        FileViewHolder(View v){
            super(v);
            NameText = v.findViewById(R.id.name);
            CommentText = v.findViewById(R.id.comment);
            CloudIcon = v.findViewById(R.id.cloud);

            View clickableView = v.findViewById(R.id.clickable);
            clickableView.setOnClickListener(this);
        }

        void bindData(FolderMetadata metadata) {
            Metadata = metadata;
            // strip the ".sync" suffix for display
            NameText.setText(metadata.getName().substring(0, metadata.getName().length() - 5));
            CommentText.setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            // Hidden again by displayData if the download fails; on success the activity finishes
            // instead.
            ProgressView.setVisibility(View.VISIBLE);
            // For folder "Budget.sync", the local path is filesDir + "/Budget.pfd" and the cloud
            // path is "/Budget.sync/main". That is the "main" copy that onResume places in the
            // base's cloud folder.
            String localFile = getFilesDir().getAbsolutePath() + File.separator + Metadata.getName().substring(0, Metadata.getName().length() - 5) + ".pfd";
            String cloudFile = "/" + Metadata.getName() + "/main";
            new DownloadFileThread(ActivityCloudBrowser.this, cloudFile, localFile).start();
        }
    }
    //endregion
}
