/*
 * Stand-in for the travel NAS device's web pages; a plain stand-in, not the device. With the start
 * option -Dstubnas.device=true the stub NAS signs in as a travel device (model TGB-102N, its web
 * port being the stub's own port) and answers on that port the device requests of
 * TOGODrive/utils/Device.java: /togo_value.asp (model, firmware, Wi-Fi, LAN, WAN and connection
 * as <input name=... value=...> fields), /apply.cgi (each setting's form fields, kept in memory
 * and shown again by /togo_value.asp; a new admin password becomes the password of the stub's
 * user "admin", as the device's admin is its NAS admin), /survey.cgi and /exp_wan.asp (Wi-Fi
 * networks to join and the saved ones), /percentage.cgi, /charge.cgi, /date.cgi, /storage.cgi,
 * /storage_space.cgi, /storage_info.cgi, /eject_storage.cgi, /reboot.cgi, /default.cgi and
 * /upgrade.cgi. Its NAS side (login, files, upload) is the stub NAS's own.
 *
 * It has no radio, battery or card slot: the Wi-Fi networks it "sees" are the two in NEIGHBOURS,
 * the battery stays at 80 % and charging; the SD card and USB disk are the folders SD and USB of
 * the data folder when they exist (until ejected), the internal storage is the Qsync share; sizes
 * are those of the file system holding the data folder. Reboot and firmware upgrade change nothing.
 */
package com.zendavel.qsync.stubnas;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

public class StubTravelDevice {
    public static final String MODEL = "TGB-102N";
    /** The device's LAN MAC; the app derives the auth cookie's MAC from it. */
    public static final String MAC = "02:00:00:00:60:01";
    /** channel, SSID, BSSID, security mode, signal, wireless mode, extension channel */
    static final String[][] NEIGHBOURS = {
            {"6", "Cafe Guest", "02:00:00:00:0a:01", "WPA2PSK", "82", "11b/g/n", "NONE"},
            {"11", "Hotel Lobby", "02:00:00:00:0b:01", "NONE", "45", "11b/g/n", "NONE"}};

    private final File mRoot;
    private final Map<String, String> mValues = new LinkedHashMap<>();
    private final Map<String, String[]> mSavedWisp = new LinkedHashMap<>(); // BSSID -> {SSID, security mode}
    private final Set<String> mEjected = new HashSet<>();
    private long mClockOffset = 0;

    public StubTravelDevice(File dataDir) {
        mRoot = dataDir;
        reset();
    }

    private synchronized void reset() {
        mValues.clear();
        mSavedWisp.clear();
        mClockOffset = 0;
        String[][] defaults = {{"model", MODEL}, {"fw_version", "1.0.0"}, {"ssid", "TravelNAS"}, {"wl0_sec_rule", "disabled"},
                {"lan0_ipaddr", "127.0.0.1"}, {"lan0_mask", "255.0.0.0"}, {"dhcp_start", "20"}, {"dhcp_lease", "120"},
                {"dns_type", "dnsrelay"}, {"dns_addr1", ""}, {"dns_addr2", ""}, {"plug_rule", "0"},
                {"ethernet_connection", "1"}, {"wisp_connection", "0"}, {"usb_connection", "0"}, {"wisp_ssid", ""}, {"wisp_bssid", ""},
                {"wan0_proto", "dhcp"}, {"wan0_ipaddr", ""}, {"wan0_dns", ""}, {"wan0_gateway", ""}, {"wan0_mask", ""}};
        for (String[] d : defaults) mValues.put(d[0], d[1]);
    }

    /** The device's tags in the sign-in reply: its model, web port, MAC and battery. */
    String sessionTags(int port) {
        return "<AWebPort>" + port + "</AWebPort><AMac>" + MAC + "</AMac><Battery>80</Battery><Charging>1</Charging>";
    }

    /** Answers a device request; false when the path is none of the device's. */
    synchronized boolean serve(HttpExchange ex, String path, Map<String, List<String>> p, Map<String, String[]> users) throws IOException {
        String out;
        switch (path) {
            case "/togo_value.asp": {
                StringBuilder sb = new StringBuilder("<html><body><form>");
                for (Map.Entry<String, String> e : mValues.entrySet()) {
                    sb.append("<input type=\"hidden\" name=\"").append(e.getKey()).append("\" value=\"").append(attr(e.getValue())).append("\">");
                }
                out = sb.append("</form></body></html>").toString();
                break;
            }
            case "/apply.cgi": out = apply(p, users); break;
            case "/survey.cgi": {
                StringBuilder sb = new StringBuilder();
                for (String[] n : NEIGHBOURS) sb.append(sb.length() == 0 ? "" : "|").append(String.join("^", n));
                out = "{\"msg\":\"" + sb + "\"}";
                break;
            }
            case "/exp_wan.asp": {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String[]> e : mSavedWisp.entrySet()) {
                    sb.append(sb.length() == 0 ? "" : ",").append("{\"SSID\":\"").append(e.getValue()[0]).append("\",\"BSSID\":\"").append(e.getKey())
                            .append("\",\"SecMode\":\"").append(e.getValue()[1]).append("\",\"Enable\":\"1\",\"WiFiWan\":\"")
                            .append(e.getValue()[0].equals(mValues.get("wisp_ssid")) ? "1" : "0").append("\"}");
                }
                out = "<script>var SavedWispData = [" + sb + "];</script>";
                break;
            }
            case "/percentage.cgi": out = "80"; break;
            case "/charge.cgi": out = "1"; break;
            case "/date.cgi": {
                SimpleDateFormat f = new SimpleDateFormat("MMddHHmmyyyy", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                String date = first(p, "date");
                if (!date.isEmpty()) {
                    try { mClockOffset = f.parse(date).getTime() - System.currentTimeMillis(); } catch (Exception e) { /* keeps its clock */ }
                }
                out = f.format(new Date(System.currentTimeMillis() + mClockOffset));
                break;
            }
            case "/storage.cgi": case "/storage_space.cgi": {
                boolean space = path.equals("/storage_space.cgi");
                String which = first(p, "action");
                out = which.isEmpty() ? "USB: " + storage("usb", space) + "\nCARD: " + storage("sd", space) : which + ": " + storage(which, space);
                break;
            }
            case "/storage_info.cgi":
                out = "USB: " + storage("usb", false) + " USB_FREE: " + kb("usb", true) + " USB_TOTAL: " + kb("usb", false)
                        + " CARD: " + storage("sd", false) + " CARD_FREE: " + kb("sd", true) + " CARD_TOTAL: " + kb("sd", false)
                        + " QSync: " + storage("qsync", false) + " QSync_FREE: " + kb("qsync", true) + " QSync_TOTAL: " + kb("qsync", false);
                break;
            case "/eject_storage.cgi": {
                String id = first(p, "device_id").toLowerCase();
                boolean there = !storage(id, false).equals("NA") && !id.equals("qsync");
                if (there) mEjected.add(id);
                out = "eject: " + (there ? "OK" : "NA");
                break;
            }
            case "/reboot.cgi": out = "reboot: OK"; break;
            case "/default.cgi":
                reset();
                if (users.containsKey("admin")) users.get("admin")[0] = "admin";
                out = "default: OK";
                break;
            case "/upgrade.cgi": out = p.containsKey("@filename") ? "Firmware upgraded successfully" : "Firmware upgrade failed: no file"; break;
            default: return false;
        }
        byte[] data = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (path.endsWith(".asp") ? "text/html" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(data); }
        return true;
    }

    private String apply(Map<String, List<String>> p, Map<String, String[]> users) {
        String button = first(p, "submit_button");
        if (!first(p, "wl0_ssid").isEmpty()) mValues.put("ssid", first(p, "wl0_ssid"));
        String sec = first(p, "wl0_ssid0_secmode");
        if (!sec.isEmpty() && !sec.equals("invalid")) mValues.put("wl0_sec_rule", sec);
        if (!first(p, "http_passwd").isEmpty() && first(p, "http_passwd").equals(first(p, "http_passwd_confirm")) && users.containsKey("admin")) {
            users.get("admin")[0] = first(p, "http_passwd");
        }
        if (p.containsKey("dhcp0_start")) mValues.put("dhcp_start", first(p, "dhcp0_start"));
        if (p.containsKey("dhcp0_lease")) mValues.put("dhcp_lease", first(p, "dhcp0_lease"));
        if (p.containsKey("dhcp0_dnstype")) mValues.put("dns_type", first(p, "dhcp0_dnstype"));
        if (p.containsKey("dhcp0_dnsaddr1")) mValues.put("dns_addr1", first(p, "dhcp0_dnsaddr1"));
        if (p.containsKey("dhcp0_dnsaddr2")) mValues.put("dns_addr2", first(p, "dhcp0_dnsaddr2"));
        if (button.equals("cnnt")) {
            // the connection rules: 0 Ethernet, 1 WISP, 2 USB; the one with connection 1 is used
            String[] keys = {"ethernet_connection", "wisp_connection", "usb_connection"};
            for (int i = 0; i < 3; i++) mValues.put(keys[i], first(p, "cnnt_rule" + i + "_connection").equals("1") ? "1" : "0");
            mValues.put("wan0_proto", mValues.get("usb_connection").equals("1") ? first(p, "cnnt_rule2_proto") : "dhcp");
            mValues.put("wan0_ipaddr", "");
        } else if (button.equals("wan")) {
            String proto = first(p, "wan0_proto");
            mValues.put("wan0_proto", proto);
            boolean usb = proto.equals("wwan");
            mValues.put("ethernet_connection", usb ? "0" : "1");
            mValues.put("wisp_connection", "0");
            mValues.put("usb_connection", usb ? "1" : "0");
            boolean fixed = proto.equals("static");
            mValues.put("wan0_ipaddr", fixed ? first(p, "wan0_static_ipaddr") : "");
            mValues.put("wan0_gateway", fixed ? first(p, "wan0_static_gateway") : "");
            mValues.put("wan0_mask", fixed ? first(p, "wan0_static_mask") : "");
            mValues.put("wan0_dns", fixed ? first(p, "wan0_static_dns1") : "");
        } else if (button.equals("save")) {
            String ssid = first(p, "wl0_apcli0_ssid"), bssid = first(p, "wl0_apcli0_bssid");
            mSavedWisp.put(bssid, new String[]{ssid, first(p, "wl0_apcli0_secmode")});
            mValues.put("wisp_ssid", ssid);
            mValues.put("wisp_bssid", bssid);
            mValues.put("ethernet_connection", "0");
            mValues.put("wisp_connection", "1");
            mValues.put("usb_connection", "0");
            mValues.put("wan0_proto", "wisp");
            mValues.put("wan0_ipaddr", "");
        } else if (button.equals("forget")) {
            mSavedWisp.remove(first(p, "wl0_apcli0_bssid"));
            if (first(p, "wl0_apcli0_bssid").equals(mValues.get("wisp_bssid"))) {
                mValues.put("wisp_ssid", "");
                mValues.put("wisp_bssid", "");
            }
        }
        return "apply: OK";
    }

    /** "NA" when absent or ejected, "08" when present (read and write); with space, its free KB instead. */
    private String storage(String which, boolean space) {
        File dir = folder(which);
        if (dir == null || !dir.isDirectory() || mEjected.contains(which)) return "NA";
        return space ? String.valueOf(dir.getUsableSpace() / 1024) : "08";
    }

    private String kb(String which, boolean free) {
        File dir = folder(which);
        if (storage(which, false).equals("NA")) return "NA";
        return String.valueOf((free ? dir.getUsableSpace() : dir.getTotalSpace()) / 1024);
    }

    private File folder(String which) {
        switch (which.replace("/", "").toLowerCase()) {
            case "usb": return new File(mRoot, "USB");
            case "sd": case "card": return new File(mRoot, "SD");
            case "qsync": return new File(mRoot, "Qsync");
            default: return null;
        }
    }

    private static String first(Map<String, List<String>> p, String k) {
        List<String> v = p.get(k);
        return v == null || v.isEmpty() ? "" : v.get(0);
    }

    private static String attr(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
