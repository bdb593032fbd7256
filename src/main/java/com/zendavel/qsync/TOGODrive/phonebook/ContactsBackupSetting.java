/*
 * Settings screen for contact backup. The backup button asks for confirmation and then starts a
 * ContactsBackgroundTask backup. Its callback refreshes the last-backup label and reports success
 * or failure. The restore button opens ContactsBackupList for the same server. The spinner stores
 * the chosen schedule index, and the last-backup time is read from the same "contacts_backup"
 * preferences file.
 */
package com.zendavel.qsync.TOGODrive.phonebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendavel.qsync.R;
import com.zendavel.qsync.common.CommonActionBarActivity;
import com.lanmetro.common.library.datastruct.QCL_Server;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ContactsBackupSetting extends CommonActionBarActivity {
    private final String CONTACTS_BACKUP = "contacts_backup";
    /**
     * This key is only read in this class; the label shows a time only after a value has been
     * stored under it in this preferences file.
     */
    private final String LAST_BACKUP_TIME = "contacts_backup_time";
    private final String BACKUP_DURATION = "contacts_backup_duration";

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean processBackPressed() {
        return false;
    }

    @Override
    protected int getIdMainContentLayout() {
        return R.layout.activity_contacts_backup_setting;
    }

    @Override
    protected boolean initMainFrameControl(Bundle savedInstanceState) {
        super.initMainFrameControl(savedInstanceState);

        Button exportButton = (Button) findViewById(R.id.contacts_backup_button);
        exportButton.setOnClickListener(exportOnClickListener);

        Button importButton = (Button) findViewById(R.id.contacts_restore_button);
        importButton.setOnClickListener(importOnClickListener);

        //Last backup time
        updateLastBackupTime();

        //Spinner
        Spinner mSpinner = (Spinner) findViewById(R.id.limitSpinner);
        // The order of these entries defines the stored index (0 off, 1 each week, 2 each month),
        // so reordering them changes what saved values mean.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]{
                getResources().getString(R.string.off),
                getResources().getString(R.string.each_week),
                getResources().getString(R.string.each_month)
        });
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(dataAdapter);
        mSpinner.setOnItemSelectedListener(spinnerOnItemSelectedListener);

        SharedPreferences prefs = getSharedPreferences(CONTACTS_BACKUP, MODE_PRIVATE);
        // When nothing is stored yet, the default of 0 selects the first entry, off.
        mSpinner.setSelection(prefs.getInt(BACKUP_DURATION, 0));

        Intent intent = getIntent();
        if(intent != null) {
            SelServer = (QCL_Server) intent.getParcelableExtra("server");
        }

        if(mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.contacts_menu);
        }

        return true;
    }

    private AdapterView.OnItemSelectedListener spinnerOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            SharedPreferences prefs = getSharedPreferences(CONTACTS_BACKUP, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The spinner position itself is stored, and commit writes it synchronously before
            // returning.
            editor.putInt(BACKUP_DURATION, position);
            editor.commit();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private View.OnClickListener backEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ContactsBackupSetting.this.finish();
        }
    };

    View.OnClickListener exportOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(ContactsBackupSetting.this);
            dialog.setMessage(R.string.contacts_backup_mesg);
            // The button labelled yes sits in the negative slot and starts the export; the one
            // labelled no, in the positive slot, only closes the dialog.
            dialog.setNegativeButton(R.string.yes, export);
            dialog.setPositiveButton(R.string.no, null);
            dialog.setCancelable(false);
            dialog.show();
        }
    };

    DialogInterface.OnClickListener export = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // A new task per confirmation, with the server from the "server" extra; its outcome
            // arrives through callback.
            new ContactsBackgroundTask(ContactsBackupSetting.this, SelServer, callback).startBackupContacts();
        }
    };

    private void updateLastBackupTime() {
        TextView lastBackup = (TextView)findViewById(R.id.last_backup_time);
        SharedPreferences prefs = getSharedPreferences(CONTACTS_BACKUP, MODE_PRIVATE);
        // The stored value is taken as epoch milliseconds, and 0, which is also the default when
        // the key is absent, is shown as never.
        long save = prefs.getLong(LAST_BACKUP_TIME, 0);
        if(save == 0) {
            lastBackup.setText(R.string.never);
        } else {
            // Formatted in the default locale's time zone with a 24-hour clock.
            String dateFormatted = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault()).format(save);
            lastBackup.setText(dateFormatted);
        }
    }

    Handler.Callback callback = new Handler.Callback() {

        @Override
        public boolean handleMessage(android.os.Message msg) {
            if(msg != null) {
                Bundle bundle = msg.getData();
                AlertDialog.Builder dialog = new AlertDialog.Builder(ContactsBackupSetting.this);
                if(bundle.getBoolean("result")) {
                    // Refreshing only on success re-reads the stored time, so the label shows the
                    // new backup time.
                    updateLastBackupTime();
                    dialog.setTitle(R.string.contacts_backup_complete_title);
                    dialog.setMessage(R.string.contacts_backup_complete_message);
                } else {
                    dialog.setMessage(R.string.backup_contacts_fail);
                }
                dialog.setPositiveButton(R.string.ok, null);
                dialog.setCancelable(false);
                dialog.show();
            }
            return false;
        }
    };

    View.OnClickListener importOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ContactsBackupSetting.this, ContactsBackupList.class);
            // ContactsBackupList reads this extra under the same "server" key.
            intent.putExtra("server", SelServer);
            startActivity(intent);
        }
    };
}
