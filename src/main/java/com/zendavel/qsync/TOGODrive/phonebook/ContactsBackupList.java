/*
 * Lists the .vcf backups in /Qsync/Phonebook/ on the server passed in the "server" extra, and
 * imports the one the user taps. Each onResume starts a background task that acquires a session,
 * asks the server to add the Phonebook folder under /Qsync, and fetches one page of the folder.
 * Back on the UI thread it keeps only vcf items and shows either them or the empty notice. A tap
 * starts a ContactsBackgroundTask download, and its callback reports the result. If the downloaded
 * file is empty, the callback deletes it and says there is nothing to import. Otherwise it opens
 * the file as text/x-vcard, and the local copy is deleted when that activity returns. mFileList,
 * session and contactsImportFile are shared between these steps.
 */
package com.zendavel.qsync.TOGODrive.phonebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.zendavel.qsync.common.CommonResource;
import com.zendavel.qsync.common.ConfigDebugToast;
import com.zendavel.qsync.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qsync.controller.ListController;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
import com.lanmetro.common.library.datastruct.QCL_FileItem;
import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.datastruct.QCL_Session;
import com.lanmetro.common.library.sdcard.QCL_Uri;
import com.lanmetro.debugtools.DebugLog;

import java.io.File;
import java.util.ArrayList;

public class ContactsBackupList extends CommonActionBarActivity {
    /**
     * The ordinal goes to MultiSelectAdapter, where MODE_SINGLE_PICK is 0 and MODE_MULTI_PICK is
     * 1, so reordering the constants changes the mode the adapter receives.
     */
    private enum PickMode {
        MODE_SINGLE_PICK, MODE_MULTI_PICK
    }

    private static final int DEFAULT_SHOW_MORE_ITEM_COUNT = 500;

    private QCL_Session session = null;
    private ArrayList<QCL_FileItem> mFileList = null;
    private ListView mListView = null;
    private QBW_CommandResultController mCommandResultController = null;
    MultiSelectAdapter mFileListAdapter = null;
    private ViewGroup listViewLayout = null;
    private RelativeLayout noticeTextViewLayout = null;
    /**
     * mStart and mCount are only read in this class, so every load requests the page that starts
     * at entry 0 and holds up to 500 entries.
     */
    private int mStart = 0;
    private int mCount = DEFAULT_SHOW_MORE_ITEM_COUNT;

    //for pick mode
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;

    /**
     * This folder is created under /Qsync, and DEFAULT_PHONEBOOK_DIR must name the same folder or
     * the list reads a different place from the one created.
     */
    private final String BACKUP_FOLDER = "Phonebook";
    private final String DEFAULT_PHONEBOOK_DIR = "/Qsync/Phonebook/";

    /**
     * Request code that onActivityResult matches in order to delete the downloaded vCard.
     */
    private final int ACTIVITY_RESULT_VCARD = 200;

    /**
     * Local download of the vCard being imported; the callback sets it, and it is deleted when
     * empty or when the viewer returns.
     */
    private File contactsImportFile = null;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_contacts_backup_list;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);

        mListView = (ListView) findViewById(R.id.MediaCenterListView);
        listViewLayout  = (ViewGroup) findViewById(R.id.MediaCenterListLayout);
        noticeTextViewLayout = (RelativeLayout) findViewById(R.id.NoSuchTypeFileNoticeLayout);

        // The screen starts with the list hidden and the notice shown; onPostExecute swaps them
        // only when at least one vcf file is found.
        TextView noticeTextView = (TextView) findViewById(R.id.NoSuchTypeofFileTextView);
        noticeTextView.setText(R.string.noAll);
        if (listViewLayout != null) {
            listViewLayout.setVisibility(View.INVISIBLE);
        }
        if (noticeTextViewLayout != null) {
            noticeTextViewLayout.setVisibility(View.VISIBLE);
        }
        Intent intent = getIntent();
        if(intent != null) {
            // The settings screen puts the server under "server"; a missing extra leaves SelServer
            // unchanged, and the title then falls back to the contacts menu string.
            SelServer = (QCL_Server) intent.getParcelableExtra("server");
        }

        // On repeated initialisation the existing controller is reset rather than replaced.
        if(mCommandResultController == null) {
            mCommandResultController = new QBW_CommandResultController();
        } else {
            mCommandResultController.reset();
        }

        if(mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            if(SelServer != null) {
                mActionBar.setTitle(SelServer.getName());
            } else {
                mActionBar.setTitle(R.string.contacts_menu);
            }
        }

        return true;
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list reloads on every resume, including the return from the vCard viewer.
        new BackgroundGetFileListTask().execute();
    }

    private class BackgroundGetFileListTask extends AsyncTask<String , Integer, ArrayList<QCL_FileItem>> {
        /**
         * Passed to the ListController calls as their failure channel. msg.obj must be an
         * Exception, and nothing is shown if it or its message is null. The text is error_generic
         * plus the exception message, with " response: " and the bundle's "response" string
         * appended when present. The task is created in onResume, so the no-argument Handler binds
         * to the main looper and the toast runs on the UI thread.
         */
        private Handler serverRequestFailedHandler = new Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                Exception exception = (Exception)msg.obj;
                if(exception != null) {
                    if(exception.getMessage() != null) {
                        String message = getString(R.string.error_generic) + exception.getMessage();
                        Bundle data = msg.getData();
                        if(data != null) {
                            String response = data.getString("response");
                            if(response != null) {
                                message += " response: " + response;
                            }
                        }

                        ConfigDebugToast.show(ContactsBackupList.this, message, Toast.LENGTH_LONG);
                        DebugLog.log(message);
                    }
                }
            }
        };


        @Override
        protected void onPreExecute() {
            // Dismissing the progress dialog cancels the task, and AsyncTask then skips
            // onPostExecute, so the list is left as onPreExecute left it.
            showProgressDialog(true, false, true, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    cancel(true);
                }
            });

            // Clearing the old entries and notifying the adapter empties the visible list while
            // the new page loads.
            if(mFileList != null) {
                mFileList.clear();
                if(mFileListAdapter != null) {
                    mFileListAdapter.notifyDataSetChanged();
                }
            }
            super.onPreExecute();
        }
        @Override
        protected ArrayList<QCL_FileItem> doInBackground(String... params) {
            // Runs off the UI thread; the session is kept in a field because the adapter built in
            // onPostExecute needs it.
            session = QBW_SessionManager.getSingletonObject().acquireSession(SelServer, mCommandResultController);
            ListController.addFolder(session, "/Qsync", BACKUP_FOLDER, serverRequestFailedHandler);
            // The field is assigned here on the background thread, and onPostExecute reads the
            // same object through the field rather than its parameter.
            mFileList = ListController.getFileListInFolder(ContactsBackupList.this, session, DEFAULT_PHONEBOOK_DIR, CommonResource.getCurrentFolderDisplayPath(), mStart, mCount, serverRequestFailedHandler, true, 1, 1, null, null);
            return mFileList;
        }

        @Override
        protected void onPostExecute(ArrayList<QCL_FileItem> fileList) {
            super.onPostExecute(fileList);
            showProgressDialog(false, false, true, null);
            // A null result leaves both layouts and the previous adapter as they were.
            if(mFileList != null) {
                ArrayList<QCL_FileItem> contacts = new ArrayList<QCL_FileItem>();
                for(QCL_FileItem item : mFileList) {
                    // The comparison ignores case, so "backup.VCF" is kept and "notes.txt" is
                    // dropped.
                    if(item.getExtention().equalsIgnoreCase("vcf")) {
                        contacts.add(item);
                    }
                }

                // Replacing mFileList with the filtered list keeps click positions aligned with
                // the rows the adapter shows.
                mFileList = contacts;
                if(mFileList.size() > 0) {
                    listViewLayout.setVisibility(View.VISIBLE);
                    noticeTextViewLayout.setVisibility(View.INVISIBLE);

                    // A new adapter is built on each load. The key strings pair by position with
                    // the view ids, for example ItemTitle with R.id.ItemTitle, and the pick mode
                    // passed is 0 because currentPickMode is never changed.
                    mFileListAdapter = new MultiSelectAdapter(ContactsBackupList.this,
                                SelServer,
                                session,
                                mFileList,
                                R.layout.hd_listview_item,
                                new String[]{"ItemImage","ItemTitle", "ItemText", "ItemSize", "listImage"},
                                new int[]{R.id.ItemImage, R.id.ItemTitle, R.id.ItemText, R.id.ItemSize, R.id.listImage},
                                currentPickMode.ordinal(),
                                mListView);

                    mListView.setAdapter(mFileListAdapter);
                    mListView.setOnItemClickListener(onItemClickListener);

                } else {
                    listViewLayout.setVisibility(View.INVISIBLE);
                    noticeTextViewLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Receives the ContactsBackgroundTask download result. A true "result" comes with "filePath",
     * and a false one is reported using "code" and "message".
     */
    Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg != null) {
                Bundle bundle = msg.getData();
                if(bundle.getBoolean("result")) {
                    String filePath = bundle.getString("filePath");
                    if(contactsImportFile != null) {
                        contactsImportFile = null;
                    }

                    contactsImportFile = new File(filePath);
                    // An empty downloaded file means there is nothing to import
                    if(contactsImportFile.length() == 0L) {
                        // The empty file is removed before the dialog, so no zero-length download
                        // stays behind.
                        contactsImportFile.delete();
                        AlertDialog.Builder dialog = new AlertDialog.Builder(ContactsBackupList.this);
                        dialog.setMessage(R.string.no_need_to_import_contact);
                        dialog.setPositiveButton(R.string.ok, null);
                        dialog.setCancelable(false);
                        dialog.show();
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(QCL_Uri.parse("file://" + filePath, mActivity, intent), "text/x-vcard");
                        startActivityForResult(intent, ACTIVITY_RESULT_VCARD);
                    }
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(ContactsBackupList.this);
                    // Example: code 5 with message "timeout" shows "Error code 5" and "timeout" on
                    // two lines.
                    dialog.setMessage("Error code " + bundle.getInt("code") + "\n" + bundle.getString("message"));
                    dialog.setPositiveButton(R.string.ok, null);
                    dialog.setCancelable(false);
                    dialog.show();
                }
            }

            // Returning false lets the Handler also run its own handleMessage after this callback.
            return false;
        }
    };

    private View.OnClickListener backEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContactsBackupList.this.finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so the download is deleted whether the viewer finished
        // or was cancelled.
        if(requestCode == ACTIVITY_RESULT_VCARD) {
            if(contactsImportFile != null && contactsImportFile.exists()) {
                contactsImportFile.delete();
            }
        }
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Guards against a click that lands after a reload has cleared or shortened mFileList.
            if(mFileList == null || position >= mFileList.size()) {
                return;
            }
            QCL_FileItem item = mFileList.get(position);
            // Each tap starts a new download task for the tapped file, which reports back through
            // callback.
            new ContactsBackgroundTask(ContactsBackupList.this, SelServer, callback).startDownloadContacts(item);
        }
    };
}
