/*
 * Reads the kernel ARP table on a background thread and keeps entries that have a well-formed MAC
 * and whose IP answers a reachability probe within 500 ms. The resulting list is then handed to a
 * listener on the main thread. isClientConnected builds on that scan: it lowers a given MAC
 * address by one and looks for an entry whose MAC equals the result. It then reports that entry,
 * or null, on the main thread. The Context is only used to reach the main looper, and Client
 * setters are private so that only the scanner fills them in.
 */
package com.zendavel.qsync.TOGODrive.hotspot;

import android.content.Context;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;

public class ClientScanner {
    private Context context;
    /**
     * Holds the last entry that matched in isClientConnected. It is delivered to the detect
     * listener.
     */
    private Client client = null;

    public ClientScanner(Context context){
        this.context = context;
    }

    public void getClientList(final FinishScanListener listener) {
        Runnable runnable = new Runnable(){
            public void run() {
                final ArrayList<Client> arrayList = new ArrayList<Client>();
                BufferedReader bufferedReader = null;
                try {
                    // Each line has the columns IP address, HW type, Flags, HW address, Mask and
                    // Device. Splitting the header line on spaces puts "type" in the fourth slot,
                    // so the MAC pattern check skips it.
                    bufferedReader = new BufferedReader(new FileReader("/proc/net/arp"));
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        String[] splitted = line.split(" +");
                        if ((splitted != null) && (splitted.length >= 4) ) {
                            // Basic sanity check
                            if(splitted[3].matches("..:..:..:..:..:..")){
                            	// false if the IP address is not reachable within a 500ms timeout
                            	if( InetAddress.getByName(splitted[0]).isReachable(500) ){
                                	// Entries are probed one at a time, so a table with many
                                	// entries can take up to 500 ms per entry.
                                	Client arpClient = new Client();
                                    arpClient.setIp(splitted[0]);
                                    arpClient.setType(splitted[1]);
                                    arpClient.setFlag(splitted[2]);
                                    arpClient.setMac(splitted[3]);
                                    arpClient.setDevice(splitted[5]);
                                    arrayList.add(arpClient);
                            	}
                           }
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends the read, but entries collected before it are still
                    // delivered.
                    e.printStackTrace();
                } finally {
                    try {
                        if (bufferedReader != null) {
                            bufferedReader.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Posting through the main looper means the listener always runs on the UI thread,
                // not on this worker thread.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.didFinishScan(arrayList);
                    }
                });
            }
        };
        Thread t = new Thread(runnable);
        t.start();
    }

    /**
     * Holds one ARP line's fields as strings, exactly as split from the file.
     */
    public class Client{
    	private String ip, type, flag, mac, device;
    	private void setIp(String ip){this.ip = ip;}
    	public String getIp(){return ip;}
    	private void setType(String type){this.type = type;}
    	public String getType(){return type;}
    	private void setFlag(String flag){this.flag = flag;}
    	public String getFlag(){return flag;}
    	private void setMac(String mac){this.mac = mac;}
    	public String getMac(){return mac;}
    	private void setDevice(String device){this.device = device;}
    	public String getDevice(){return device;}
    }

    public void isClientConnected(final String mac, final FinishDetectListener listener){
    	getClientList(new FinishScanListener() {
			@Override
			public void didFinishScan(final ArrayList<Client> arrayList) {
				for (Client arpClient : arrayList) {
                    String hex = "";
                    // The given MAC is split again for each ARP entry, so the decrement always
                    // starts from the unchanged address. Example: "aa:bb:cc:dd:ee:1a" gives last
                    // octet "19".
                    String[] macSplit = mac.split(":");
                    // Decrement the MAC address by one, moving to the previous octet on underflow
                    hex = String.format("%02x",
                        Integer.valueOf( Integer.parseInt(macSplit[macSplit.length-1], 16) ) - 1 );
                    int i = 1;
                    // -1 formatted as hex is "ffffffff", which marks an octet that was "00";
                    // that octet becomes "ff" and the decrement then moves to the previous octet.
                    while(hex.equalsIgnoreCase("ffffffff") && (i<macSplit.length))
                    {
                        macSplit[macSplit.length-i] = "ff";
                        i++;
                        hex = String.format("%02x", Integer.valueOf(
                            Integer.parseInt(macSplit[macSplit.length-i], 16) ) - 1 );
                    }
                    // Example with a "00" last octet: "aa:bb:cc:dd:ee:00" sets that octet to "ff",
                    // lowers "ee" to "ed", and gives "aabbccddedff".
                    macSplit[macSplit.length-i] = hex;
                    // The octets are joined without separators.
                    String targetMac = "";
                    for(int j=0;j<macSplit.length; j++)
                    {
                        targetMac += macSplit[j];
                    }
					// This is why the ARP MAC has its colons removed. The comparison ignores case,
					// so "AA" in one matches "aa" in the other.
					if(targetMac.equalsIgnoreCase(arpClient.getMac().replace(":", ""))) {
						client = arpClient;
					}
				}
				new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // null is delivered when no entry matched during this scanner's lifetime.
                        listener.didFinishDetectConnect(client);
                    }
                });
			}
		});
    }

    public interface FinishScanListener {
        public void didFinishScan(ArrayList<Client> arrayList);
    }

    public interface FinishDetectListener {
        public void didFinishDetectConnect(Client client);
    }

}
