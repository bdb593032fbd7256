/*
 * Lists the renderers of one kind found through the NAS and sends play, pause, stop and step
 * commands to the one the user taps. loadDevices gets a session and the device list on a worker
 * thread and fills the adapter on the UI thread; until it returns, mSession is null and every
 * command is dropped. sendCommand runs each command on its own thread and only logs the result, so
 * the screen never shows whether a command worked. setFileList must be called before the activity
 * starts, because onCreate takes the static list at that point.
 */
package com.zendavel.qsync.multimediadevicelist;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zendavel.qsync.R;
import com.zendavel.qsync.controller.AirplayController;
import com.zendavel.qsync.controller.DLNAController;
import com.zendavel.qsync.controller.common.DeviceContext;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.debugtools.DebugLog;

import java.util.ArrayList;

/**
 * The DLNA or AirPlay renderers the NAS sees (bundle "MultiMediaDeviceType": "DLNA" or
 * "Airplay", extra "server"): choosing one plays the files handed over by setFileList there (an
 * empty list only controls the device); the buttons control the chosen device.
 */
public class MultiMediaDeviceActivity extends FragmentActivity {
    private static final String TAG = "[MultiMediaDeviceActivity]---";
    public static final String TYPE_DLNA = "DLNA";
    public static final String TYPE_AIRPLAY = "Airplay";

    /**
     * Static so a caller can hand the list over before starting the activity. onCreate keeps a
     * reference to it.
     */
    private static ArrayList<QCL_FileItem> sFileList = new ArrayList<QCL_FileItem>();

    private String mDeviceType = TYPE_DLNA;
    private QCL_Server mServer = null;
    private QCL_Session mSession = null;
    private ArrayList<QCL_FileItem> mFileList = new ArrayList<QCL_FileItem>();
    private ArrayList<DeviceContext> mDeviceList = new ArrayList<DeviceContext>();
    private ArrayAdapter<String> mDeviceAdapter = null;
    private TextView mStatusView = null;
    /**
     * Null until a row is tapped, and commands sent before then are dropped.
     */
    private DeviceContext mSelectedDevice = null;
    /** The file a DLNA device plays (it takes one file at a time). */
    private int mFileIndex = 0;

    public static void setFileList(ArrayList<QCL_FileItem> fileList) {
        // A copy, so later changes to the caller's list do not reach this screen. A null list
        // gives an empty one.
        sFileList = (fileList != null) ? new ArrayList<QCL_FileItem>(fileList) : new ArrayList<QCL_FileItem>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multimedia_device);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // A missing bundle or any type other than "Airplay" means DLNA.
        if (bundle != null && TYPE_AIRPLAY.equals(bundle.getString("MultiMediaDeviceType"))) {
            mDeviceType = TYPE_AIRPLAY;
        }
        mServer = (QCL_Server) intent.getParcelableExtra("server");
        // The same object as sFileList, so a later setFileList replaces the static list without
        // changing this one.
        mFileList = sFileList;
        setTitle(mDeviceType.equals(TYPE_AIRPLAY) ? R.string.str_dialog_title_airplay : R.string.str_dialog_title_dlna);

        mStatusView = (TextView) findViewById(R.id.multimedia_device_status);
        ListView listView = (ListView) findViewById(R.id.multimedia_device_list);
        mDeviceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
        listView.setAdapter(mDeviceAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a device restarts at the first file and plays at once when there are
                // files. With no files the device is only selected for the buttons.
                mSelectedDevice = mDeviceList.get(position);
                mStatusView.setText(getString(R.string.streaming_to) + " " + mSelectedDevice.getDeviceName());
                mFileIndex = 0;
                if (mFileList.size() > 0) {
                    playOnDevice();
                }
            }
        });
        findViewById(R.id.multimedia_device_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playOnDevice();
            }
        });
        findViewById(R.id.multimedia_device_pause).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(new Command() {
                    @Override
                    public boolean run(QCL_Session session, String deviceId) {
                        // A DLNA renderer has only play and stop.
                        return mDeviceType.equals(TYPE_AIRPLAY) ? AirplayController.pause(session, deviceId) : DLNAController.stop(session, deviceId);
                    }
                });
            }
        });
        findViewById(R.id.multimedia_device_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand(new Command() {
                    @Override
                    public boolean run(QCL_Session session, String deviceId) {
                        return mDeviceType.equals(TYPE_AIRPLAY) ? AirplayController.stop(session, deviceId) : DLNAController.stop(session, deviceId);
                    }
                });
            }
        });
        findViewById(R.id.multimedia_device_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step(false);
            }
        });
        findViewById(R.id.multimedia_device_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                step(true);
            }
        });

        loadDevices();
    }

    /**
     * Signs in to the NAS (and, for AirPlay, to its AirPlay service) and lists the renderers.
     */
    private void loadDevices() {
        mStatusView.setText(R.string.connecting);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The session call blocks, so it runs off the UI thread. A missing or empty sid
                // leaves the device list empty.
                QCL_Session session = QBW_SessionManager.getSingletonObject().acquireSession(mServer, null);
                ArrayList<DeviceContext> devices = null;
                if (session != null && session.getSid() != null && !session.getSid().equals("")) {
                    if (mDeviceType.equals(TYPE_AIRPLAY)) {
                        // For AirPlay the session is replaced by the one its login returns, and
                        // that one is kept for all later commands.
                        session = AirplayController.login(session);
                        devices = AirplayController.getDeviceList(session);
                    } else {
                        devices = DLNAController.getDeviceList(session);
                    }
                }
                final QCL_Session result = session;
                final ArrayList<DeviceContext> found = (devices != null) ? devices : new ArrayList<DeviceContext>();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A finishing activity gets no update, so the views of a closing screen
                        // are not touched.
                        if (isFinishing()) {
                            return;
                        }
                        mSession = result;
                        mDeviceList = found;
                        mDeviceAdapter.clear();
                        for (DeviceContext device : mDeviceList) {
                            mDeviceAdapter.add(device.getDeviceName());
                        }
                        // An empty status line when devices were found, else the no-device
                        // message.
                        mStatusView.setText(mDeviceList.size() > 0 ? "" : getString(R.string.no_support_device));
                        DebugLog.log(TAG + mDeviceType + " devices: " + mDeviceList.size());
                    }
                });
            }
        }).start();
    }

    private interface Command {
        boolean run(QCL_Session session, String deviceId);
    }

    private void sendCommand(final Command command) {
        // Dropped until loadDevices has set a session and a device has been chosen.
        if (mSession == null || mSelectedDevice == null) {
            return;
        }
        // Session and device id are read on the calling thread, so choosing another device does
        // not redirect a command already started.
        final QCL_Session session = mSession;
        final String deviceId = mSelectedDevice.getDeviceId();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = command.run(session, deviceId);
                DebugLog.log(TAG + "command to " + deviceId + ": " + ok);
            }
        }).start();
    }

    /**
     * AirPlay takes the whole list as its play list; DLNA the current file.
     */
    private void playOnDevice() {
        if (mFileList.size() == 0) {
            return;
        }
        // A snapshot of the list, with the index clamped to its last item: index 5 with 3 files
        // plays the third file.
        final ArrayList<QCL_FileItem> files = new ArrayList<QCL_FileItem>(mFileList);
        final QCL_FileItem file = files.get(Math.min(mFileIndex, files.size() - 1));
        sendCommand(new Command() {
            @Override
            public boolean run(QCL_Session session, String deviceId) {
                if (mDeviceType.equals(TYPE_AIRPLAY)) {
                    // AirPlay play counts as done when it returns a non-empty string.
                    return !AirplayController.play(session, deviceId, files).equals("");
                }
                return DLNAController.play(session, deviceId, file);
            }
        });
    }

    private void step(final boolean forward) {
        // AirPlay steps through its own play list on the device. DLNA moves mFileIndex and sends
        // that one file.
        if (mDeviceType.equals(TYPE_AIRPLAY)) {
            sendCommand(new Command() {
                @Override
                public boolean run(QCL_Session session, String deviceId) {
                    return forward ? AirplayController.next(session, deviceId) : AirplayController.previous(session, deviceId);
                }
            });
            return;
        }
        int index = mFileIndex + (forward ? 1 : -1);
        // No wrap: past either end nothing happens, so previous at index 0 stays at 0 and sends
        // nothing.
        if (index >= 0 && index < mFileList.size()) {
            mFileIndex = index;
            playOnDevice();
        }
    }
}
