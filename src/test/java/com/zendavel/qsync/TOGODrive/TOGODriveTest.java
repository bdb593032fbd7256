/*
 * Exercises the travel device's settings pages, first-run wizard, card eject, firmware check and
 * contacts backup in Robolectric. The back end is a StubNas started in device mode, together with
 * a local HTTP server that acts as the HTTP proxy and records every firmware-list request. setUp
 * sets the proxy system properties, binds TransferService and AudioPlayerService, grants storage
 * permissions, marks the first-run pages as seen, initialises the session manager, saves a server
 * and installs a contacts provider; tearDown reverses the properties and forgets managers. Device
 * calls run off the UI thread and post their results back, so the helpers poll the main looper and
 * move its clock forward. Many tests rebuild or leave a page during a wait and then check that no
 * alert opened on the old activity.
 */
package com.zendavel.qsync.TOGODrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;


import com.zendavel.qsync.serverlogin.ServerLoginActivityTest;
import com.zendavel.qsync.AppTestRunner;
import com.zendavel.qsync.R;
import com.zendavel.qsync.TOGODrive.phonebook.ContactsBackupList;
import com.zendavel.qsync.TOGODrive.phonebook.ContactsBackupSetting;
import com.zendavel.qsync.TOGODrive.initializepage.InitializePageActivity;
import com.zendavel.qsync.TOGODrive.utils.Device;
import com.zendavel.qsync.mediaplayer.component.AudioPlayerService;
import com.zendavel.qsync.nasfilelist.NasFileListHD;
import com.zendavel.qsync.serverlogin.ServerLoginActivity;
import com.zendavel.qsync.common.ServerRuntimeDataManager;
import com.zendavel.qsync.controller.AuthController;
import com.zendavel.qsync.stubnas.StubNas;
import com.zendavel.qsync.transferstatus.TransferJobsTest;
import com.zendavel.qsync.transferstatus.TransferService;
import com.lanmetro.base.wrapper.loginmanager.QBW_SessionManager;
import com.lanmetro.base.wrapper.loginmanager.controller.QBW_CommandResultController;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The travel NAS device's settings, first-run pages and contacts backup, against the stub NAS started as a travel device. */
@RunWith(AppTestRunner.class)
public class TOGODriveTest {

    /**
     * Two vCards served through PhoneContacts: a backup should contain both, one after the other,
     * and a restore should keep only the card whose number the phone no longer knows.
     */
    private static final String ANN = "BEGIN:VCARD\nVERSION:3.0\nFN:Ann\nTEL:5550001\nEND:VCARD\n";
    private static final String BOB = "BEGIN:VCARD\nVERSION:3.0\nFN:Bob\nTEL:5550002\nEND:VCARD\n";

    /** The phone's contacts: Ann and Bob, exported as vCards; only Bob's number is still on the phone. */
    public static class PhoneContacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A phone-number lookup is a query under CONTENT_FILTER_URI with the number as its
            // last segment. Only 5550002 yields a row, so Bob counts as present on the phone and
            // Ann as missing.
            if (uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts.DISPLAY_NAME});
                if (uri.getLastPathSegment().equals("5550002")) c.addRow(new Object[]{"Bob"});
                return c;
            }
            // Any other query lists the two contacts with the lookup keys "ann" and "bob", which
            // openAssetFile then turns into cards.
            MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY});
            c.addRow(new Object[]{1, "ann"});
            c.addRow(new Object[]{2, "bob"});
            return c;
        }
        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
            try {
                // Every open writes a new temporary file holding the card for lookup key "ann", or
                // Bob's card for any other key, and returns a descriptor covering the whole file
                // from offset 0.
                File card = File.createTempFile("card", ".vcf");
                card.deleteOnExit();
                Files.write(card.toPath(), (uri.getLastPathSegment().equals("ann") ? ANN : BOB).getBytes(StandardCharsets.UTF_8));
                return new AssetFileDescriptor(ParcelFileDescriptor.open(card, ParcelFileDescriptor.MODE_READ_ONLY), 0, card.length());
            } catch (IOException e) {
                // openAssetFile may only throw FileNotFoundException, so any other I/O error is
                // rethrown unchecked.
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
    private HttpServer mProxy;
    /**
     * The proxy's handler threads add to this list while the test thread reads it, which calls for
     * a list that is safe to read during writes.
     */
    private final List<String> mAsked = new CopyOnWriteArrayList<>();
    private Context mContext;
    private QCL_Server mServer;

    @Before
    public void setUp() throws Exception {
        // the firmware list's address is not served: a proxy on this machine records the requests to it
        mProxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mProxy.createContext("/", exchange -> {
            mAsked.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        mProxy.start();
        // With these properties, plain HTTP requests go to this server as a proxy and carry the
        // full URL, which is why afterLoginTheFirmwareListIsAsked can compare absolute addresses.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mProxy.getAddress().getPort()));
        File users = mTmp.newFile("users.properties");
        Files.write(users.toPath(), "admin=admin,admin\n".getBytes(StandardCharsets.UTF_8));
        mData = mTmp.newFolder("nas");
        // the stub NAS's start option for a travel device; it keeps its files in the Qsync share
        System.setProperty("stubnas.device", "true");
        mNas = new StubNas(mData, users);
        // The property is cleared straight after construction, so a stub built later in the same
        // JVM starts as a plain NAS.
        System.clearProperty("stubnas.device");
        int port = mNas.start(0);
        mContext = RuntimeEnvironment.getApplication();
        TransferService transfer = Robolectric.setupService(TransferService.class);
        // Maps each service's intent to a binder from a service Robolectric has already created,
        // so the screens' bindService calls connect to it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(mContext, TransferService.class),
                new ComponentName(mContext, TransferService.class), transfer.onBind(null));
        AudioPlayerService player = Robolectric.setupService(AudioPlayerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(new Intent(mContext, AudioPlayerService.class),
                new ComponentName(mContext, AudioPlayerService.class), player.onBind(null));
        // Storage permissions are granted here because the contacts restore writes its file to
        // external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE");
        // the first-run pages were seen; the wizard's own test clears this
        mContext.getSharedPreferences("qgenie_initial_setting", Context.MODE_PRIVATE).edit().putInt("qgenie_dont_show_again_wifi", 1).putInt("qgenie_dont_show_again_admin", 1).commit();
        QBW_SessionManager.getSingletonObject().init(new QBW_SessionManagerConfiguration.Builder(mContext)
                .setAuthenticationAPI(new AuthController(mContext)).seLoginStatusListener(null).setSupportRedirect(true).build());
        // Saves the server as the first entry of the stored server list, which later assertions
        // read back through get(0).
        mServer = ServerLoginActivityTest.saveServer(mContext, "Travel NAS", "admin", "admin", port, false);
        // Registers PhoneContacts under the contacts authority, so ContactsContract URIs from the
        // app are answered by it.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the stub and the proxy and clearing the proxy properties keeps later tests in
        // the same JVM from reaching this test's servers.
        mNas.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mProxy.stop(0);
        // the main screen's managers keep this test's application: later tests start them anew
        TransferJobsTest.forgetManagers();
    }

    /**
     * Polls up to 200 times, 50 ms of real time each, about 10 s in all, and idles the main looper
     * every round so results posted from worker threads get to run. It returns without failing on
     * timeout, so callers assert afterwards; the last idle runs whatever the final check let
     * through.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the looper's clock forward and runs every delayed post that falls due, for example
     * 16000 to get past a page's 15 s settle time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The main screen after signing in. */
    private NasFileListHD mainScreen() {
        // Signs in before the screen is built, so a failed login stops the test here instead of
        // inside the activity.
        assertNotNull(QBW_SessionManager.getSingletonObject().acquireSession(mServer, new QBW_CommandResultController()));
        return Robolectric.buildActivity(NasFileListHD.class, new Intent(mContext, NasFileListHD.class).putExtra("server", mServer)).setup().get();
    }

    /** Taps the drawer item with this title; false when the drawer has none. */
    private static boolean tapDrawer(NasFileListHD hd, String title) {
        ListView menu = hd.findViewById(R.id.qbu_slide_menu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Each row is built from the adapter to read its title, so the drawer does not need to
            // be laid out. The click then goes through performItemClick with no view.
            TextView t = menu.getAdapter().getView(i, null, menu).findViewById(R.id.qbu_slide_menu_item_title);
            if (t != null && title.contentEquals(t.getText())) {
                menu.performItemClick(null, i, i);
                // One second of looper time lets the drawer's click handling run and start the
                // next activity.
                idle(1000);
                return true;
            }
        }
        return false;
    }

    /** The file list's row showing this name (the share, not the sync folder, for "Qsync"), laid out. */
    private static View row(NasFileListHD hd, String name) {
        androidx.recyclerview.widget.RecyclerView rv = hd.findViewById(R.id.qbu_flgv_recyclerview);
        // A RecyclerView creates and binds its children only during layout, so it is measured and
        // laid out at 1080x1920 before its rows are searched; if several rows match, the last one
        // is returned.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        View found = null;
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView title = rv.getChildAt(i).findViewById(R.id.qbu_base_item_title);
            if (title != null && name.contentEquals(title.getText())) found = rv.getChildAt(i);
        }
        return found;
    }

    /** The activity the given one started last, created. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The activity is built from the exact intent that was started, so the extras the caller
        // set, such as the server, reach it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The device settings, opened from the main screen's drawer, with the device found. */
    private SettingActivity deviceSettings() throws Exception {
        NasFileListHD hd = mainScreen();
        assertTrue(tapDrawer(hd, hd.getString(R.string.togodrive_device_settings)));
        SettingActivity setting = next(hd, SettingActivity.class);
        ListView list = setting.findViewById(R.id.listView);
        // The settings list is enabled only once the device has been found, and a list that stays
        // disabled makes the assertion below fail.
        waitFor(() -> list.isEnabled());
        assertTrue(list.isEnabled());
        return setting;
    }

    private static <T extends Activity> T openSetting(SettingActivity setting, int position, Class<T> type) {
        ListView list = setting.findViewById(R.id.listView);
        list.performItemClick(null, position, position);
        return next(setting, type);
    }

    private static AlertDialog dialog() {
        // The cast fails with ClassCastException if the latest dialog is not an AlertDialog, for
        // example a progress dialog of another type.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void done(Activity a) {
        // Calls onMenuItemSelected with a menu item carrying the done id, as a tap on the action
        // bar's done button would.
        a.onMenuItemSelected(0, new org.robolectric.fakes.RoboMenuItem(R.id.action_done));
    }

    private static Context activityOf(Context c) {
        while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper) c = ((android.content.ContextWrapper) c).getBaseContext();
        return c;
    }

    /** The device settings page at this position, built so the test can turn or leave it. */
    private static <T extends Activity> ActivityController<T> build(Activity from, int position, Class<T> type) {
        ((ListView) from.findViewById(R.id.listView)).performItemClick(null, position, position);
        // getNextStartedActivity removes the intent it returns, so every call yields the next
        // activity started, or null when none is left.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup();
    }

    private static void assertNoAlertOn(Activity a) {
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            // Only an AlertDialog that is still showing and whose context unwraps to this activity
            // counts as an alert on it.
            assertFalse(d instanceof AlertDialog && d.isShowing() && activityOf(d.getContext()) == a);
        }
    }

    /** Waits out a page's 15 s settle time, then taps OK on the result; login opens again. */
    private static void settleAndConfirm(Activity a, int button) throws Exception {
        AlertDialog result = null;
        // Each round sleeps 100 ms of real time for the device call and moves the looper 1 s, for
        // up to 100 rounds. The result picked is the last showing alert on this activity in the
        // shown-dialog list.
        for (int i = 0; i < 100 && result == null; i++) {
            Thread.sleep(100);
            idle(1000);
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof AlertDialog && d.isShowing() && activityOf(d.getContext()) == a) result = (AlertDialog) d;
            }
        }
        click(result, button);
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(ServerLoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void drawerOpensTheDeviceSettingsOnlyForATravelDevice() throws Exception {
        SettingActivity setting = deviceSettings();
        // A travel device's settings list has six entries; the positions 0 to 4 used by the tests
        // below open the device name, admin password, Wi-Fi security, internet setup and status
        // pages.
        assertEquals(6, ((ListView) setting.findViewById(R.id.listView)).getAdapter().getCount());

        // a NAS session's drawer has no device entries
        mNas.device = null;
        QCL_Server nas = new QCL_Server("Home NAS", "127.0.0.1");
        nas.setPort(mServer.getPort());
        nas.setSSL("0");
        nas.setUsername("admin");
        nas.setPassword("admin");
        mServer = nas;
        NasFileListHD hd = mainScreen();
        assertFalse(tapDrawer(hd, hd.getString(R.string.togodrive_device_settings)));
        assertFalse(tapDrawer(hd, hd.getString(R.string.togodrive_contacts_backup)));
    }

    @Test
    public void deviceNameBecomesTheSsidAndTheServerName() throws Exception {
        SettingDevice device = openSetting(deviceSettings(), 0, SettingDevice.class);
        // The current name is loaded off the UI thread, and "TravelNAS" is the stub's default
        // name, which a factory reset brings back.
        waitFor(() -> "TravelNAS".contentEquals(((TextView) device.findViewById(R.id.tvName)).getText()));
        device.findViewById(R.id.layout_deviceName).performClick();
        AlertDialog input = dialog();
        ((EditText) ((ViewGroup) input.findViewById(android.R.id.custom)).getChildAt(0)).setText("Road NAS");
        click(input, AlertDialog.BUTTON_POSITIVE);
        settleAndConfirm(device, AlertDialog.BUTTON_NEGATIVE);

        // A rename reaches both the device, as its Wi-Fi SSID, and the stored server entry's name.
        assertEquals("Road NAS", Device.getWLANInfo().get("wl_ssid"));
        assertEquals("Road NAS", ServerRuntimeDataManager.getServerController().getServerList().get(0).getName());
    }

    @Test
    public void adminPasswordRefusesTwoDifferentEntriesThenSignsInWithTheNewOne() throws Exception {
        SettingAdminPassword page = openSetting(deviceSettings(), 1, SettingAdminPassword.class);
        type(page, R.id.password, "road-pass1");
        type(page, R.id.retypePassword, "road-pass2");
        done(page);
        // Mismatched entries are refused on the page with the_pw_not_match before the device is
        // asked.
        assertEquals(page.getString(R.string.the_pw_not_match), message(dialog()));
        dialog().dismiss();

        type(page, R.id.retypePassword, "road-pass1");
        done(page);
        settleAndConfirm(page, AlertDialog.BUTTON_NEGATIVE);

        QCL_Server saved = ServerRuntimeDataManager.getServerController().getServerList().get(0);
        assertEquals("road-pass1", saved.getPassword());
        // Dropping the saved server's sessions forces acquireSession to sign in again, which
        // proves the new password works on the device.
        QBW_SessionManager.getSingletonObject().removeAllSession(saved);
        assertNotNull(QBW_SessionManager.getSingletonObject().acquireSession(saved, new QBW_CommandResultController()));
    }

    @Test
    public void adminPasswordStaysWhenTheDeviceDoesNotTakeIt() throws Exception {
        SettingAdminPassword page = openSetting(deviceSettings(), 1, SettingAdminPassword.class);
        mNas.device = null; // the device stops answering
        type(page, R.id.password, "road-pass1");
        type(page, R.id.retypePassword, "road-pass1");
        done(page);
        // Waits for the failure alert, then moves the clock past the settle time before its text
        // is read.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        idle(16000);

        assertEquals(page.getString(R.string.cannot_communicate), message(dialog()));
        // The device did not take the change, so the stored password stays the original "admin".
        assertEquals("admin", ServerRuntimeDataManager.getServerController().getServerList().get(0).getPassword());
    }

    @Test
    public void adminPasswordPageTurnedDuringTheWaitStoresThePassword() throws Exception {
        SettingActivity setting = deviceSettings();
        ((ListView) setting.findViewById(R.id.listView)).performItemClick(null, 1, 1);
        // The controller is kept so the page can be recreated as a rotation would.
        ActivityController<SettingAdminPassword> controller = Robolectric.buildActivity(SettingAdminPassword.class, shadowOf(setting).getNextStartedActivity()).setup();
        SettingAdminPassword page = controller.get();
        type(page, R.id.password, "road-pass1");
        type(page, R.id.retypePassword, "road-pass1");
        done(page);
        // Real time for the background request to reach the stub before the page is turned.
        Thread.sleep(1000); // the device takes it
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys the page and builds a new one, while page still refers to the
        // destroyed instance checked below.
        controller.recreate(); // the phone is turned during the wait
        idle(16000);

        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof AlertDialog && d.isShowing() && activityOf(d.getContext()) == page);
        }
        // The password is stored although the page that asked for the change is gone.
        assertEquals("road-pass1", ServerRuntimeDataManager.getServerController().getServerList().get(0).getPassword());
    }

    @Test
    public void wifiSecurityIsSetWithAKey() throws Exception {
        SettingWiFiSecurity page = openSetting(deviceSettings(), 2, SettingWiFiSecurity.class);
        ((Spinner) page.findViewById(R.id.spSecMode)).setSelection(0); // WPA2-PSK
        type(page, R.id.etPassword, "travelkey1");
        type(page, R.id.etRetypePassword, "travelkey1");
        done(page);
        settleAndConfirm(page, AlertDialog.BUTTON_NEGATIVE);

        // Choosing WPA2-PSK at spinner position 0 is expected to set the device's security mode to
        // "psk2".
        assertEquals("psk2", Device.getWLANInfo().get("wl_security_mode"));
    }

    @Test
    public void wifiSecurityPageTurnedDuringTheWaitShowsNothingOnTheOldPage() throws Exception {
        ActivityController<SettingWiFiSecurity> controller = build(deviceSettings(), 2, SettingWiFiSecurity.class);
        SettingWiFiSecurity page = controller.get();
        // The page shows myProgress while it reads the current settings, and the form is filled
        // only after that.
        waitFor(() -> !page.myProgress.isShowing());
        ((Spinner) page.findViewById(R.id.spSecMode)).setSelection(0); // WPA2-PSK
        type(page, R.id.etPassword, "travelkey1");
        type(page, R.id.etRetypePassword, "travelkey1");
        done(page);
        // The page is turned only once the device already has the new mode, half a second after
        // that.
        waitFor(() -> "psk2".equals(Device.getWLANInfo().get("wl_security_mode")));
        Thread.sleep(500);
        controller.recreate(); // the phone is turned during the wait
        idle(16000);

        assertNoAlertOn(page);
    }

    @Test
    public void internetByStaticEthernetThenWispThenUsb() throws Exception {
        SettingActivity setting = deviceSettings();
        ((ListView) setting.findViewById(R.id.listView)).performItemClick(null, 3, 3);
        ActivityController<SettingInternetSetup> page = Robolectric.buildActivity(SettingInternetSetup.class, shadowOf(setting).getNextStartedActivity()).setup();
        SettingInternetSetup internet = page.get();
        ListView ways = internet.findViewById(R.id.listView);

        // Positions 0, 1 and 2 of the internet setup list open the Ethernet, WISP and USB pages,
        // as the types passed to next show.
        ways.performItemClick(null, 0, 0);
        SettingInternetSetupEthernet ethernet = next(internet, SettingInternetSetupEthernet.class);
        // the current setup is read off the UI thread; the form waits for it
        waitFor(() -> !ethernet.myProgress.isShowing());
        ethernet.findViewById(R.id.btnStatic).performClick();
        type(ethernet, R.id.edtIPAddress, "10.20.30.40");
        type(ethernet, R.id.edtNetmask, "255.255.255.0");
        type(ethernet, R.id.edtGateway, "10.20.30.1");
        type(ethernet, R.id.edtDNS1, "10.20.30.2");
        type(ethernet, R.id.edtDNS2, "10.20.30.3");
        ethernet.findViewById(R.id.btnSave).performClick();
        // The first positive button confirms the save question, and the result comes later through
        // settleAndConfirm.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        settleAndConfirm(ethernet, AlertDialog.BUTTON_POSITIVE);
        assertEquals("10.20.30.40", Device.getWANInfo().get("wan_ip"));

        ways.performItemClick(null, 1, 1);
        SettingInternetSetupWISP wisp = next(internet, SettingInternetSetupWISP.class);
        ListView networks = wisp.findViewById(R.id.lvWireless);
        // The stub's device offers two wireless networks, and the test waits until both are
        // listed.
        waitFor(() -> networks.getAdapter().getCount() == 2);
        networks.performItemClick(null, 1, 1); // Hotel Lobby, an open network
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        settleAndConfirm(wisp, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Hotel Lobby", Device.getWANInfo().get("wan_wisp_ssid"));

        ways.performItemClick(null, 2, 2);
        SettingInternetSetupUSB usb = next(internet, SettingInternetSetupUSB.class);
        usb.findViewById(R.id.btConnectUSB).performClick();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        settleAndConfirm(usb, AlertDialog.BUTTON_POSITIVE);
        // After a USB connect, the device's WAN protocol is expected to read "iphone".
        assertEquals("iphone", Device.getWANInfo().get("wan_prototype"));
        // the page left: its timer asks the device no more in later tests
        page.pause().stop().destroy();
    }

    @Test
    public void wiredSetupTurnedDuringTheWaitShowsNoResultOnTheOldPage() throws Exception {
        ActivityController<SettingInternetSetup> page = build(deviceSettings(), 3, SettingInternetSetup.class);
        // Both pages are kept as controllers, so the outer page can be closed at the end and the
        // inner one recreated.
        ActivityController<SettingInternetSetupEthernet> controller = build(page.get(), 0, SettingInternetSetupEthernet.class);
        SettingInternetSetupEthernet ethernet = controller.get();
        waitFor(() -> !ethernet.myProgress.isShowing());
        ethernet.findViewById(R.id.btnDHCP).performClick();
        ethernet.findViewById(R.id.btnSave).performClick();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        Thread.sleep(1000); // the device is set
        controller.recreate(); // the phone is turned during the wait
        idle(16000);

        // The DHCP save was sent before the rotation, and its result must not open an alert on the
        // destroyed page.
        assertNoAlertOn(ethernet);
        page.pause().stop().destroy();
    }

    @Test
    public void usbSetupTurnedWhileTheDeviceIsSetShowsNoResultOnTheOldPage() throws Exception {
        ActivityController<SettingInternetSetup> page = build(deviceSettings(), 3, SettingInternetSetup.class);
        ActivityController<SettingInternetSetupUSB> controller = build(page.get(), 2, SettingInternetSetupUSB.class);
        SettingInternetSetupUSB usb = controller.get();
        waitFor(() -> !usb.myProgress.isShowing());
        usb.findViewById(R.id.btConnectUSB).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask(); // only OK's own message: the result waits for the main thread
        Thread.sleep(1000); // the device is set
        controller.recreate(); // the phone is turned meanwhile
        // One second of looper time is enough to run the queued result message without moving far
        // ahead.
        idle(1000);

        assertNoAlertOn(usb);
        page.pause().stop().destroy();
    }

    @Test
    public void wispSetupLeftDuringTheWaitShowsNoResult() throws Exception {
        SettingActivity setting = deviceSettings();
        ((ListView) setting.findViewById(R.id.listView)).performItemClick(null, 3, 3);
        ActivityController<SettingInternetSetup> page = Robolectric.buildActivity(SettingInternetSetup.class, shadowOf(setting).getNextStartedActivity()).setup();
        ((ListView) page.get().findViewById(R.id.listView)).performItemClick(null, 1, 1);
        ActivityController<SettingInternetSetupWISP> wispPage = Robolectric.buildActivity(SettingInternetSetupWISP.class, shadowOf(page.get()).getNextStartedActivity()).setup();
        SettingInternetSetupWISP wisp = wispPage.get();
        ListView networks = wisp.findViewById(R.id.lvWireless);
        waitFor(() -> networks.getAdapter().getCount() == 2);
        networks.performItemClick(null, 1, 1); // Hotel Lobby, an open network
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The page is left only once the device has taken the network, so the pending work is a
        // settle wait and not the request itself.
        waitFor(() -> "Hotel Lobby".equals(Device.getWANInfo().get("wan_wisp_ssid")));
        Thread.sleep(500);
        // Back cancels the progress, and the user leaves the screen
        wisp.myProgress.cancel();
        wisp.finish();
        wispPage.pause().stop().destroy();
        // 16 s of looper time, past the 15 s settle time, so any delayed result would have run by
        // now.
        idle(16000);

        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof AlertDialog && d.isShowing() && activityOf(d.getContext()) == wisp);
        }
        page.pause().stop().destroy();
    }

    @Test
    public void wispConnectedNetworkTellsWhenTheDeviceDoesNotAnswer() throws Exception {
        SettingActivity setting = deviceSettings();
        ((ListView) setting.findViewById(R.id.listView)).performItemClick(null, 3, 3);
        ActivityController<SettingInternetSetup> page = Robolectric.buildActivity(SettingInternetSetup.class, shadowOf(setting).getNextStartedActivity()).setup();
        ((ListView) page.get().findViewById(R.id.listView)).performItemClick(null, 1, 1);
        SettingInternetSetupWISP wisp = next(page.get(), SettingInternetSetupWISP.class);
        page.pause().stop(); // behind the Wi-Fi page, its timer asks the device no more
        ListView networks = wisp.findViewById(R.id.lvWireless);
        waitFor(() -> networks.getAdapter().getCount() == 2);
        // the stand-in device never reports a joined network as connected: the list says so here
        wisp.wispList.get(0).put("wisp_status", wisp.getString(R.string.connected));
        mNas.device = null; // the device stops answering
        networks.performItemClick(null, 0, 0);
        // The failure is expected to close the progress and show cannot_communicate, whatever the
        // network's status.
        waitFor(() -> !wisp.myProgress.isShowing());

        assertFalse(wisp.myProgress.isShowing());
        assertEquals(wisp.getString(R.string.cannot_communicate), message(dialog()));
        // The page was already paused and stopped above, so only destroy is left.
        page.destroy();
    }

    @Test
    public void wiredSetupOpensOnDhcpWhenTheDeviceDoesNotAnswer() throws Exception {
        SettingActivity setting = deviceSettings();
        ((ListView) setting.findViewById(R.id.listView)).performItemClick(null, 3, 3);
        ActivityController<SettingInternetSetup> page = Robolectric.buildActivity(SettingInternetSetup.class, shadowOf(setting).getNextStartedActivity()).setup();
        SettingInternetSetup internet = page.get();
        // the device stops answering
        mNas.device = null;
        ((ListView) internet.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        SettingInternetSetupEthernet ethernet = next(internet, SettingInternetSetupEthernet.class);
        waitFor(() -> !ethernet.myProgress.isShowing());

        assertFalse(ethernet.myProgress.isShowing());
        // When the current setup cannot be read, the form opens with its DHCP section visible.
        assertEquals(View.VISIBLE, ethernet.findViewById(R.id.lnDHCP).getVisibility());
        page.pause().stop().destroy();
    }

    @Test
    public void statusThenFactoryResetRestoresTheDefaults() throws Exception {
        SettingActivity setting = deviceSettings();
        // The SSID is changed first, so that the reset has a value to restore.
        Device.setSSID("Changed");
        SettingStatus status = openSetting(setting, 4, SettingStatus.class);
        waitFor(() -> ((TextView) status.findViewById(R.id.tvStatusFirmware)).getText().length() > 0);
        // The stub's device reports 80% battery while charging and firmware 1.0.0; the battery
        // text joins the two as "80% (charging)".
        assertEquals("80% (" + status.getString(R.string.charging) + ")", ((TextView) status.findViewById(R.id.tvStatusBattery)).getText().toString());
        assertEquals("1.0.0", ((TextView) status.findViewById(R.id.tvStatusFirmware)).getText().toString());

        status.findViewById(R.id.btnDefault).performClick();
        // the device is checked off the UI thread before the question is shown
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Two dialogs follow each other here: positive on the first, then negative on the second
        // as the confirmation.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        click(dialog(), AlertDialog.BUTTON_NEGATIVE); // confirm
        settleAndConfirm(status, AlertDialog.BUTTON_NEGATIVE);
        // The reset brings the SSID back to the device's default, "TravelNAS".
        assertEquals("TravelNAS", Device.getWLANInfo().get("wl_ssid"));
    }

    @Test
    public void statusLeftDuringTheRebootWaitShowsNothing() throws Exception {
        ActivityController<SettingStatus> controller = build(deviceSettings(), 4, SettingStatus.class);
        SettingStatus status = controller.get();
        waitFor(() -> ((TextView) status.findViewById(R.id.tvStatusFirmware)).getText().length() > 0);
        status.findViewById(R.id.btnReboot).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Back closes the progress, and again leaves the screen
        status.myProgress.cancel();
        status.finish();
        // Taking the page through pause, stop and destroy after finish matches how a real
        // departure ends the activity.
        controller.pause().stop().destroy();
        idle(16000);

        assertNoAlertOn(status);
    }

    @Test
    public void firmwareCheckTurnedDuringTheCheckShowsNothingOnTheOldPage() throws Exception {
        // The latch holds the firmware list's reply for up to 20 s, until the test has turned the
        // page.
        java.util.concurrent.CountDownLatch turned = new java.util.concurrent.CountDownLatch(1);
        // HttpServer picks the context with the longest matching path, so this one overrides the
        // recording "/" context for the firmware list only.
        mProxy.createContext("/FirmwareRelease.xml", exchange -> { // the list answers once the phone is turned
            try { turned.await(20, java.util.concurrent.TimeUnit.SECONDS); } catch (InterruptedException e) { }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        ActivityController<SettingStatus> controller = build(deviceSettings(), 4, SettingStatus.class);
        SettingStatus status = controller.get();
        waitFor(() -> ((TextView) status.findViewById(R.id.tvStatusFirmware)).getText().length() > 0);
        status.findViewById(R.id.btnUpgrade).performClick();
        // The check has started once the latest dialog is no longer the page's own progress.
        waitFor(() -> ShadowDialog.getLatestDialog() != status.myProgress); // checking
        controller.recreate(); // the phone is turned during the check
        turned.countDown();
        // Ten rounds of 100 ms real time and 1 s of looper time let the held reply arrive and any
        // result it posts run.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            idle(1000);
        }

        assertNoAlertOn(status);
    }

    @Test
    public void firmwareUpgradeLeftDuringTheWaitShowsNothing() throws Exception {
        // A 4-byte body served as the firmware image.
        mProxy.createContext("/fw.bin", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[]{1, 2, 3, 4});
            exchange.close();
        });
        ActivityController<SettingStatus> controller = build(deviceSettings(), 4, SettingStatus.class);
        SettingStatus status = controller.get();
        java.util.HashMap<String, String> release = new java.util.HashMap<>();
        release.put("version", "1.1.0");
        release.put("downloadURL1", "http://127.0.0.1:" + mProxy.getAddress().getPort() + "/fw.bin");
        // The download starts directly from a release map with a newer version, so no firmware
        // list has to be served.
        new com.zendavel.qsync.TOGODrive.firmware.FirmwareUpdate(status, "1.0.0").startDownloadFw(release);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Once downloaded, the new firmware is announced with new_fw_will_be_install before it is
        // installed.
        assertEquals(status.getString(R.string.new_fw_will_be_install), message(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE); // install it
        // Back closes the progress, and again leaves the screen
        ShadowDialog.getLatestDialog().cancel();
        status.finish();
        controller.pause().stop().destroy();
        // Moves the looper clock 151 s so that every delayed step of the install wait would have
        // run on the page that was left.
        idle(151000);

        assertNoAlertOn(status);
    }

    @Test
    public void firmwareDownloadTurnedDuringTheDownloadShowsNothingOnTheOldPage() throws Exception {
        mProxy.createContext("/fw.bin", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[]{1, 2, 3, 4});
            exchange.close();
        });
        ActivityController<SettingStatus> controller = build(deviceSettings(), 4, SettingStatus.class);
        SettingStatus status = controller.get();
        waitFor(() -> ((TextView) status.findViewById(R.id.tvStatusFirmware)).getText().length() > 0);
        java.util.HashMap<String, String> release = new java.util.HashMap<>();
        release.put("version", "1.1.0");
        release.put("downloadURL1", "http://127.0.0.1:" + mProxy.getAddress().getPort() + "/fw.bin");
        new com.zendavel.qsync.TOGODrive.firmware.FirmwareUpdate(status, "1.0.0").startDownloadFw(release);
        // recreate runs while the download is still going, so its result arrives after the page
        // has been turned.
        controller.recreate(); // the phone is turned during the download; its result waits for the main thread
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            idle(1000);
        }

        // only the download's progress, whose window went with the old page, is left on it
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing() && activityOf(d.getContext()) == status);
        }
    }

    @Test
    public void afterLoginTheFirmwareListIsAsked() throws Exception {
        NasFileListHD hd = mainScreen();
        // After sign-in the main screen asks for the firmware list through the proxy, and the
        // first recorded request ends the wait.
        waitFor(() -> !mAsked.isEmpty());
        // The exact list shows the list was asked for only once.
        assertEquals(List.of("http://update.firmware.example/FirmwareRelease.xml"), mAsked);
        // no newer firmware known: no prompt, no setup page
        assertNull(shadowOf(hd).getNextStartedActivity());
    }

    @Test
    public void firstRunSetsWiFiSecurityAndTheAdminPassword() throws Exception {
        // Clearing the preferences makes both first-run pages due again.
        mContext.getSharedPreferences("qgenie_initial_setting", Context.MODE_PRIVATE).edit().clear().commit();
        NasFileListHD hd = mainScreen();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(hd).getNextStartedActivity()) != null);
        // The wizard receives its pages in order, Wi-Fi security first, then the admin password;
        // the fields' tags carry the page index, as in "0_edit" and "1_edit".
        assertEquals(List.of("setupWiFiSecurity", "setupAdminPw"), started[0].getStringArrayListExtra("array"));
        InitializePageActivity wizard = Robolectric.buildActivity(InitializePageActivity.class, started[0]).setup().get();
        InitializePageActivity.Pager pager = wizard.findViewById(R.id.viewPager);
        ((EditText) pager.findViewWithTag("0_edit")).setText("wifikey123");
        ((EditText) pager.findViewWithTag("0_reEdit")).setText("wifikey123");
        done(wizard); // next
        // done on a page that is not the last moves the pager to the next page and sends nothing
        // yet.
        assertEquals(1, pager.getCurrentItem());
        ((EditText) pager.findViewWithTag("1_edit")).setText("newadmin1");
        ((EditText) pager.findViewWithTag("1_reEdit")).setText("newadmin1");
        done(wizard);
        // The wizard's result is confirmed with the positive button, unlike the settings pages,
        // which use the negative one.
        settleAndConfirm(wizard, AlertDialog.BUTTON_POSITIVE);

        assertEquals("psk2", Device.getWLANInfo().get("wl_security_mode"));
        QCL_Server saved = ServerRuntimeDataManager.getServerController().getServerList().get(0);
        assertEquals("newadmin1", saved.getPassword());
        QBW_SessionManager.getSingletonObject().removeAllSession(saved);
        assertNotNull(QBW_SessionManager.getSingletonObject().acquireSession(saved, new QBW_CommandResultController()));
    }

    @Test
    public void firstRunPagesTurnedDuringTheWaitStoreThePasswordAndShowNothingOnTheOldPage() throws Exception {
        // Only the admin page is marked unseen, so the wizard has that single page and its fields
        // carry the "0_" tags.
        mContext.getSharedPreferences("qgenie_initial_setting", Context.MODE_PRIVATE).edit().putInt("qgenie_dont_show_again_admin", 0).commit();
        NasFileListHD hd = mainScreen();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(hd).getNextStartedActivity()) != null);
        ActivityController<InitializePageActivity> page = Robolectric.buildActivity(InitializePageActivity.class, started[0]).setup();
        InitializePageActivity wizard = page.get();
        InitializePageActivity.Pager pager = wizard.findViewById(R.id.viewPager);
        ((EditText) pager.findViewWithTag("0_edit")).setText("newadmin1");
        ((EditText) pager.findViewWithTag("0_reEdit")).setText("newadmin1");
        done(wizard);
        page.recreate(); // the phone is turned during the wait
        // Sixteen rounds add 16 s of looper time, past the 15 s settle time, after the page has
        // been rebuilt.
        for (int i = 0; i < 16; i++) {
            Thread.sleep(100);
            idle(1000);
        }

        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof AlertDialog && d.isShowing() && activityOf(d.getContext()) == wizard);
        }
        assertEquals("newadmin1", ServerRuntimeDataManager.getServerController().getServerList().get(0).getPassword());
    }

    @Test
    public void firstRunPagesTellWhenTheDeviceDoesNotTakeTheChange() throws Exception {
        mContext.getSharedPreferences("qgenie_initial_setting", Context.MODE_PRIVATE).edit().putInt("qgenie_dont_show_again_admin", 0).commit();
        NasFileListHD hd = mainScreen();
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(hd).getNextStartedActivity()) != null);
        InitializePageActivity wizard = Robolectric.buildActivity(InitializePageActivity.class, started[0]).setup().get();
        InitializePageActivity.Pager pager = wizard.findViewById(R.id.viewPager);
        ((EditText) pager.findViewWithTag("0_edit")).setText("newadmin1");
        ((EditText) pager.findViewWithTag("0_reEdit")).setText("newadmin1");
        mNas.device = null; // the device stops answering
        done(wizard);
        // Real time for the failed request to come back, then the settle time on the looper.
        Thread.sleep(1000);
        idle(16000);

        assertEquals(wizard.getString(R.string.cannot_communicate), message(dialog()));
        // The wizard's failed change leaves the stored password at "admin".
        assertEquals("admin", ServerRuntimeDataManager.getServerController().getServerList().get(0).getPassword());
    }

    @Test
    public void ejectNoticeEjectsTheDevicesCard() throws Exception {
        // An SD folder in the stub's data makes the device report a card, which the assertion on
        // "card" = "1" checks.
        assertTrue(new File(mData, "SD").mkdir());
        NasFileListHD hd = mainScreen();
        // The main screen registers its eject_storage receiver asynchronously, and the broadcast
        // below would reach no one before that.
        waitFor(() -> !shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("eject_storage")).isEmpty());
        deviceSettings(); // the device's address, as a signed-in admin session sets it
        assertEquals("1", Device.getStatus().get("card"));

        // The broadcast names the SD card. The device's card status then turns to "0", and the
        // main screen shows eject_message_sd.
        hd.sendBroadcast(new Intent("eject_storage").putExtra("storage", "sd"));
        waitFor(() -> "0".equals(Device.getStatus().get("card")));
        assertEquals("0", Device.getStatus().get("card"));
        assertEquals(hd.getString(R.string.eject_message_sd), message(dialog()));
    }

    @Test
    public void opensAVCardFromTheFileList() throws Exception {
        assertTrue(new File(mData, "Qsync/Phonebook").mkdirs());
        Files.write(new File(mData, "Qsync/Phonebook/phone.vcf").toPath(), ANN.getBytes(StandardCharsets.UTF_8));
        NasFileListHD hd = mainScreen();
        for (String name : new String[]{"Qsync", "Phonebook", "phone.vcf"}) {
            // Each level's listing arrives asynchronously, so the test waits for the row before
            // tapping it; the share, then the folder, then the file.
            waitFor(() -> row(hd, name) != null);
            row(hd, name).performClick();
        }
        Intent[] view = new Intent[1];
        waitFor(() -> (view[0] = shadowOf(hd).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(view[0].getAction()));
        // A tapped vCard is handed out with ACTION_VIEW and the text/x-vcard type.
        assertEquals("text/x-vcard", view[0].getType());
    }

    @Test
    public void contactsAreBackedUpToTheNasAndOnlyMissingOnesRestored() throws Exception {
        NasFileListHD hd = mainScreen();
        assertTrue(tapDrawer(hd, hd.getString(R.string.togodrive_contacts_backup)));
        ContactsBackupSetting setting = next(hd, ContactsBackupSetting.class);
        setting.findViewById(R.id.contacts_backup_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        File phonebook = new File(mData, "Qsync/Phonebook");
        // The backup is done once the last backup time no longer reads "Never".
        waitFor(() -> !"Never".equals(((TextView) setting.findViewById(R.id.last_backup_time)).getText().toString()));

        File[] backups = phonebook.listFiles();
        assertNotNull(backups);
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().endsWith(".vcf"));
        // One .vcf file holding both exported cards, Ann's then Bob's, in the provider's row
        // order.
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
        // The restored file holds only Ann's card, because Bob's number is still on the phone, and
        // it keeps the backup's file name.
        assertEquals(ANN, new String(Files.readAllBytes(restored.toPath()), StandardCharsets.UTF_8));
    }

    /** A backup the NAS refuses (a file holds the backup folder's name) is shown as failed and not recorded. */
    @Test
    public void aContactsBackupTheNasRefusesIsShownAsFailed() throws Exception {
        // A plain file takes the backup folder's place, so the NAS cannot write the backup into
        // it.
        Files.write(new File(mData, "Qsync/Phonebook").toPath(), "a file".getBytes(StandardCharsets.UTF_8));
        ContactsBackupSetting setting = Robolectric.buildActivity(ContactsBackupSetting.class,
                new Intent(mContext, ContactsBackupSetting.class).putExtra("server", mServer)).setup().get();
        setting.findViewById(R.id.contacts_backup_button).performClick();
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        AlertDialog asked = dialog();
        // Waits for the dialog that replaces the backup question, which is the result.
        waitFor(() -> dialog() != asked);

        assertEquals(setting.getString(R.string.backup_contacts_fail), message(dialog()));
        // A failed backup leaves the last backup time at never.
        assertEquals(setting.getString(R.string.never), ((TextView) setting.findViewById(R.id.last_backup_time)).getText().toString());
    }

    @Test
    public void aRestoredContactKeepsItsNonLatinName() throws Exception {
        // The name mixes Latin and non-Latin characters, is written as UTF-8 and must come back
        // unchanged byte for byte; its number is not on the phone, so the card is restored.
        String card = "BEGIN:VCARD\nVERSION:3.0\nFN:Zo\u00eb \u674e\nTEL:5550003\nEND:VCARD\n";
        assertTrue(new File(mData, "Qsync/Phonebook").mkdirs());
        Files.write(new File(mData, "Qsync/Phonebook/phone.vcf").toPath(), card.getBytes(StandardCharsets.UTF_8));
        ContactsBackupList list = Robolectric.buildActivity(ContactsBackupList.class,
                new Intent(mContext, ContactsBackupList.class).putExtra("server", mServer)).setup().get();
        ListView files = list.findViewById(R.id.MediaCenterListView);
        waitFor(() -> files.getAdapter() != null);
        files.performItemClick(null, 0, 0);
        Intent[] view = new Intent[1];
        waitFor(() -> (view[0] = shadowOf(list).getNextStartedActivity()) != null);

        assertNotNull(view[0]);
        File restored = new File(android.os.Environment.getExternalStorageDirectory(), "phone.vcf");
        assertEquals(card, new String(Files.readAllBytes(restored.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void deviceSettingsProbeTheServersHostAndWebPort() throws Exception {
        // no travel NAS answers here: the host only records what the settings ask for
        List<String> asked = new CopyOnWriteArrayList<>();
        // A separate server on a free port takes the settings' probe and records each request's
        // path together with its Cookie header.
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
            // The screen has given up once the list stays disabled and an alert is shown.
            waitFor(() -> !list.isEnabled() && ShadowDialog.getLatestDialog() instanceof AlertDialog);

            assertEquals("http://127.0.0.1:" + host.getAddress().getPort(), Device.DriveWebURL);
            // the one probe (a probe thread left by an earlier settings screen may repeat it here)
            assertEquals(List.of("/togo_value.asp auth=" + Base64.getEncoder().encodeToString("togo:00:08:9B:00:00:02".getBytes())), new ArrayList<>(new LinkedHashSet<>(asked)));
            assertEquals(6, list.getAdapter().getCount());
            // not a travel NAS: its settings stay closed and the user is told
            assertFalse(list.isEnabled());
            assertEquals(setting.getString(R.string.qgenie_is_not_found), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        } finally {
            // The recording server is stopped even when an assertion fails, so its port is freed
            // and it receives no later probes.
            host.stop(0);
        }
    }
}
