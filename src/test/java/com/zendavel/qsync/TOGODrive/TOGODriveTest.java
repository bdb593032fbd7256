package com.zendavel.qsync.TOGODrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qsync.AppTestRunner;
import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.phonebook.ContactsBackupList;
import com.zendavel.qsync.TOGODrive.phonebook.ContactsBackupSetting;
import com.zendavel.qsync.TOGODrive.utils.Device;
import com.zendavel.qsync.common.ServerRuntimeDataManager;
import com.zendavel.qsync.controller.AuthController;
import com.zendavel.qsync.stubnas.StubNas;
import com.zendavel.qsync.transferstatus.TransferService;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_ServerController;
import com.lanmetro.base.wrapper.loginmanager.datastruct.QBW_SessionManagerConfiguration;
import com.lanmetro.common.library.datastruct.QCL_Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The travel NAS device's section: contacts backup and restore through the NAS, and the settings' device probe. */
@RunWith(AppTestRunner.class)
public class TOGODriveTest {

    private static final String ANN = "BEGIN:VCARD\nVERSION:3.0\nFN:Ann\nTEL:5550001\nEND:VCARD\n";
    private static final String BOB = "BEGIN:VCARD\nVERSION:3.0\nFN:Bob\nTEL:5550002\nEND:VCARD\n";

    /** The phone's contacts: Ann and Bob, exported as vCards; only Bob's number is still on the phone. */
    public static class PhoneContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME});
                if (uri.getLastPathSegment().equals("5550002")) c.addRow(new Object[]{"Bob"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY});
            c.addRow(new Object[]{1, "ann"});
            c.addRow(new Object[]{2, "bob"});
            return c;
        }
        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
            try {
                File card = File.createTempFile("card", ".vcf");
                card.deleteOnExit();
                Files.write(card.toPath(), (uri.getLastPathSegment().equals("ann") ? ANN : BOB).getBytes(StandardCharsets.UTF_8));
                return new AssetFileDescriptor(ParcelFileDescriptor.open(card, ParcelFileDescriptor.MODE_READ_ONLY), 0, card.length());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private StubNas mNas;
    private File mData;
    private Context mContext;
    private QCL_Server mServer;

    @Before
    public void setUp() throws Exception {
        File users = mTmp.newFile("users.properties");
        Files.write(users.toPath(), "alice=admin,secret\n".getBytes(StandardCharsets.UTF_8));
        mData = mTmp.newFolder("nas");
        // the travel NAS keeps its files in the Qsync share
        assertTrue(new File(mData, "Qsync").mkdir());
        mNas = new StubNas(mData, users);
        int port = mNas.start(0);
        mContext = RuntimeEnvironment.getApplication();
        TransferService service = Robolectric.setupService(TransferService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(mContext, TransferService.class), service.onBind(new Intent(mContext, TransferService.class)));
        QBW_SessionManager.getSingletonObject().init(new QBW_SessionManagerConfiguration.Builder(mContext)
                .setAuthenticationAPI(new AuthController(mContext)).seLoginStatusListener(null).setSupportRedirect(true).build());
        mServer = new QCL_Server("Travel NAS", "127.0.0.1");
        mServer.setPort(String.valueOf(port));
        mServer.setSSL("0");
        mServer.setUsername("alice");
        mServer.setPassword("secret");
        QBW_ServerController controller = new QBW_ServerController(mContext);
        controller.init();
        controller.newServer(mServer);
        ServerRuntimeDataManager.setServerController(controller);
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void tearDown() {
        mNas.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contactsAreBackedUpToTheNasAndOnlyMissingOnesRestored() throws Exception {
        Intent intent = new Intent(mContext, ContactsBackupSetting.class).putExtra("server", mServer);
        ContactsBackupSetting setting = Robolectric.buildActivity(ContactsBackupSetting.class, intent).setup().get();
        setting.findViewById(R.id.contacts_backup_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        File phonebook = new File(mData, "Qsync/Phonebook");
        waitFor(() -> !"Never".equals(((TextView) setting.findViewById(R.id.last_backup_time)).getText().toString()));

        File[] backups = phonebook.listFiles();
        assertNotNull(backups);
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().endsWith(".vcf"));
        assertEquals(ANN + BOB, new String(Files.readAllBytes(backups[0].toPath()), StandardCharsets.UTF_8));

        // restore: the list shows the backup; a tap downloads it and hands the contacts not on the phone to a viewer
        setting.findViewById(R.id.contacts_restore_button).performClick();
        Intent open = shadowOf(setting).getNextStartedActivity();
        ContactsBackupList list = Robolectric.buildActivity(ContactsBackupList.class, open).setup().get();
        ListView files = list.findViewById(R.id.MediaCenterListView);
        waitFor(() -> files.getAdapter() != null);
        assertEquals(1, files.getAdapter().getCount());
        files.performItemClick(null, 0, 0);
        Intent[] view = new Intent[1];
        waitFor(() -> (view[0] = shadowOf(list).getNextStartedActivity()) != null);

        assertNotNull(view[0]);
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        assertEquals("text/x-vcard", view[0].getType());
        File restored = new File(android.os.Environment.getExternalStorageDirectory(), backups[0].getName());
        assertEquals(ANN, new String(Files.readAllBytes(restored.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void deviceSettingsProbeTheServersHostAndWebPort() throws Exception {
        // no travel NAS answers here: the host only records what the settings ask for
        List<String> asked = new CopyOnWriteArrayList<>();
        HttpServer host = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        host.start();
        try {
            Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            Intent intent = SettingActivity.newIntent(caller, mServer.getName(), "127.0.0.1", 8080,
                    String.valueOf(host.getAddress().getPort()), "00:08:9b:00:00:02").putExtra("server", mServer);
            SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
            ListView list = setting.findViewById(R.id.listView);
            waitFor(() -> !list.isEnabled() && ShadowDialog.getLatestDialog() instanceof AlertDialog);

            assertEquals("http://127.0.0.1:" + host.getAddress().getPort(), Device.DriveWebURL);
            assertEquals(List.of("/togo_value.asp auth=" + Base64.getEncoder().encodeToString("togo:00:08:9B:00:00:02".getBytes())), asked);
            assertEquals(6, list.getAdapter().getCount());
            // not a travel NAS: its settings stay closed and the user is told
            assertFalse(list.isEnabled());
            assertEquals(setting.getString(R.string.qgenie_is_not_found), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        } finally {
            host.stop(0);
        }
    }
}
