/*
 * Shows photos through the shared player service and steps through them. Before this screen
 * starts, the caller stores a copy of the photo list and the chosen photo in static fields through
 * setPhotoList. onCreate wires the previous and next buttons and asks MediaPlayerManager to run
 * onServiceReady once the service is available. Unless it is in dmc view mode, onServiceReady
 * makes the service's queue hold the chosen photo and plays it. showCurrentPhoto then loads the
 * URL the service generates for its current item into the ImageView.
 */
package com.zendavel.qsync.mediaplayer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.mediaplayer.component.AudioPlayerService;
import com.zendavel.qsync.mediaplayer.component.MediaPlayerDefineValue;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * The photo viewer: shows the current photo of the service's photo list (or, on a cast device or
 * media renderer, controls it there) and steps through the list. The file list hands the photos
 * over by setPhotoList before it starts this screen (extras: server, session, dmcviewmode).
 */
public class PhotoPlayerActivity extends FragmentActivity {
    private static final String TAG = "[PhotoPlayerActivity]---";

    /**
     * Shared by every instance of this screen. setPhotoList replaces it rather than changing it,
     * so a list already handed to the service stays as it was.
     */
    private static ArrayList<QCL_FileItem> sPhotoList = new ArrayList<QCL_FileItem>();
    /**
     * Consumed once by onServiceReady and then set back to null, so recreating the screen only
     * shows the service's current photo and does not restart from this one.
     */
    private static QCL_FileItem sStartItem = null;

    private MediaPlayerManager mPlayerManager = null;
    private QCL_Session mSession = null;
    private ImageView mImageView = null;
    private TextView mTitleView = null;

    public static void setPhotoList(ArrayList<QCL_FileItem> photoList, QCL_FileItem startItem) {
        // Copying the list keeps later changes by the caller out of the queue. A null list becomes
        // an empty one, so enqueue still gets a list.
        sPhotoList = (photoList != null) ? new ArrayList<QCL_FileItem>(photoList) : new ArrayList<QCL_FileItem>();
        sStartItem = startItem;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_player);
        mImageView = (ImageView) findViewById(R.id.photo_player_image);
        mTitleView = (TextView) findViewById(R.id.photo_player_title);
        findViewById(R.id.photo_player_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button does nothing until the service is bound.
                AudioPlayerService service = getService();
                if (service != null) {
                    service.playPrevious();
                    // Nothing else in this screen redraws on a track change, so each step is
                    // followed by an explicit refresh.
                    showCurrentPhoto();
                }
            }
        });
        findViewById(R.id.photo_player_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioPlayerService service = getService();
                if (service != null) {
                    service.playNext();
                    showCurrentPhoto();
                }
            }
        });

        Intent intent = getIntent();
        QCL_Server server = (QCL_Server) intent.getParcelableExtra("server");
        mSession = (QCL_Session) intent.getParcelableExtra("session");
        final boolean dmcViewMode = intent.getBooleanExtra("dmcviewmode", false);
        mPlayerManager = MediaPlayerManager.initialize(this, server, null, "photo");
        // getService can return null before this runnable runs, which is why setup waits for it
        // instead of running in onCreate.
        mPlayerManager.runWithService(new Runnable() {
            @Override
            public void run() {
                // In dmc view mode the photo is already showing on the renderer, so only the
                // service's current photo is displayed.
                onServiceReady(!dmcViewMode);
            }
        });
        setResult(RESULT_OK);
    }

    /**
     * startPhoto: the photo chosen in the file list becomes the current one.
     */
    private void onServiceReady(boolean startPhoto) {
        AudioPlayerService service = getService();
        if (service == null) {
            return;
        }
        if (mSession != null) {
            service.setSession(mSession);
        }
        if (startPhoto && sStartItem != null) {
            // The file type is switched only when it differs from photo.
            if (service.getCurrentPlaybackFileType() != MediaPlayerDefineValue.FILE_TYPE_PHOTO) {
                service.setCurrentPlaybackFileType(MediaPlayerDefineValue.FILE_TYPE_PHOTO);
            }
            // a queue without the chosen photo (earlier tracks or photos) gives way to its list
            if (service.getQueue() == null || !service.getQueue().contains(MediaPlayerManager.findItem(service.getQueue(), sStartItem))) {
                service.clearPlaylist();
                service.enqueue(sPhotoList, MediaPlayerDefineValue.ENQUEUE_POSITION_LAST);
            }
            // The lookup is repeated against the possibly refilled queue, so play receives the
            // entry found in the service's own list.
            service.play(MediaPlayerManager.findItem(service.getQueue(), sStartItem));
            // Cleared so a later onServiceReady, for example after recreation, does not jump back
            // to this photo.
            sStartItem = null;
        }
        showCurrentPhoto();
    }

    private AudioPlayerService getService() {
        return (mPlayerManager != null) ? mPlayerManager.getPlayerService() : null;
    }

    /**
     * Loads the current photo in the size the settings ask for (a local photo from its file).
     */
    private void showCurrentPhoto() {
        // Also called from the buttons, so it must tolerate an unbound service.
        AudioPlayerService service = getService();
        if (service == null) {
            return;
        }
        QCL_FileItem item = service.getCurrentAudioFile();
        // An empty queue or no current item blanks both the title and the image instead of leaving
        // a stale photo.
        if (item == null) {
            mTitleView.setText("");
            mImageView.setImageDrawable(null);
            return;
        }
        mTitleView.setText(item.getName());
        // A local photo is loaded from its file, so it gets no NAS session.
        QCL_Session session = CommonResource.isLocalFile(item.getPath()) ? null : mSession;
        String url = service.generateDownloadUrlByPreference(session, item);
        DebugLog.log(TAG + "show " + item.getName() + ": " + url);
        // A null or empty URL leaves whatever image is already shown.
        if (url != null && !url.equals("")) {
            CommonResource.getImageLoaderInstance(this).displayImage(url, mImageView);
        }
    }

    @Override
    protected void onDestroy() {
        if (mPlayerManager != null) {
            // Releases this screen's hold on the service manager.
            mPlayerManager.release();
        }
        super.onDestroy();
    }
}
