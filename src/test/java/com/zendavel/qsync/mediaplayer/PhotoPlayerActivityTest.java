/*
 * Checks with Robolectric that the photo player screen shows the photo it was handed and moves
 * through the list with its next and previous buttons, stopping at both ends. Each test binds the
 * player service through the shadow application, then passes the list and the chosen item to
 * PhotoPlayerActivity.setPhotoList before building the activity. It idles the main looper so the
 * title is filled in before it is read. The second test first fills the service's queue with other
 * photos, to check that the list handed to the screen is the one shown.
 */
package com.zendavel.qsync.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.mediaplayer.component.AudioPlayerService;
import com.zendavel.qsync.mediaplayer.component.MediaPlayerDefineValue;
import com.lanmetro.common.library.datastruct.QCL_FileItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/**
 * The file list hands its photos to the photo player, which shows the chosen one and steps
 * through the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PhotoPlayerActivityTest {

    /**
     * Builds a file item with only a name and a fixed folder path; the tests read the name back
     * through the player's title.
     */
    private static QCL_FileItem photo(String name) {
        QCL_FileItem item = new QCL_FileItem();
        item.setName(name);
        item.setPath("/sdcard/DCIM");
        return item;
    }

    /** The player service the screens bind to. */
    private static AudioPlayerService bindPlayerService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
        // The service is created but not started; its binder is registered for this intent, so any
        // bindService call for AudioPlayerService gets this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioPlayerService.class),
                new ComponentName(app, AudioPlayerService.class), service.onBind(null));
        return service;
    }

    @Test
    public void showsTheChosenPhotoAndStepsThroughTheList() {
        bindPlayerService();
        ArrayList<QCL_FileItem> list = new ArrayList<QCL_FileItem>();
        list.add(photo("a.jpg"));
        list.add(photo("b.jpg"));
        list.add(photo("c.jpg"));

        Activity fileList = Robolectric.buildActivity(Activity.class).setup().get();
        // The chosen item is the second of three, so the title starts at b.jpg.
        PhotoPlayerActivity.setPhotoList(list, list.get(1));
        // Also queues the same list and chosen item with the media player manager in photo mode,
        // initialised from a plain activity.
        MediaPlayerManager.initialize(fileList, null, null, "photo").playbackSongList(list, list.get(1), true, "", MediaPlayerDefineValue.FILE_TYPE_PHOTO);
        PhotoPlayerActivity player = Robolectric.buildActivity(PhotoPlayerActivity.class).setup().get();
        // Runs the posted work so the title is set before the first assert.
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = (TextView) player.findViewById(R.id.photo_player_title);
        assertEquals("b.jpg", title.getText().toString());
        player.findViewById(R.id.photo_player_next).performClick();
        assertEquals("c.jpg", title.getText().toString());
        // Next on the last photo leaves c.jpg shown, so the list does not wrap.
        player.findViewById(R.id.photo_player_next).performClick();
        assertEquals("c.jpg", title.getText().toString());
        // Two steps back from c.jpg land on a.jpg, the first entry.
        player.findViewById(R.id.photo_player_previous).performClick();
        player.findViewById(R.id.photo_player_previous).performClick();
        assertEquals("a.jpg", title.getText().toString());
    }

    @Test
    public void aQueueOfEarlierPhotosGivesWayToTheChosenPhotosList() {
        AudioPlayerService service = bindPlayerService();
        ArrayList<QCL_FileItem> earlier = new ArrayList<QCL_FileItem>();
        earlier.add(photo("x.jpg"));
        earlier.add(photo("y.jpg"));
        // The service holds x.jpg and y.jpg as photos before the screen opens; the asserts below
        // show that neither replaces a.jpg or b.jpg.
        service.setCurrentPlaybackFileType(MediaPlayerDefineValue.FILE_TYPE_PHOTO);
        service.enqueue(earlier, MediaPlayerDefineValue.ENQUEUE_POSITION_LAST);
        ArrayList<QCL_FileItem> list = new ArrayList<QCL_FileItem>();
        list.add(photo("a.jpg"));
        list.add(photo("b.jpg"));

        PhotoPlayerActivity.setPhotoList(list, list.get(0));
        PhotoPlayerActivity player = Robolectric.buildActivity(PhotoPlayerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TextView title = (TextView) player.findViewById(R.id.photo_player_title);
        assertEquals("a.jpg", title.getText().toString());
        player.findViewById(R.id.photo_player_next).performClick();
        assertEquals("b.jpg", title.getText().toString());
    }
}
