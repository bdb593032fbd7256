/*
 * Finds servers on the local network using one of three search methods fixed at construction: a
 * UPnP control point, a blocking UDP control point, or an asynchronous UDP control point that
 * reports packets through an event callback. In the asynchronous mode each packet goes to a
 * private handler thread. That thread decodes the packet's tagged fields, skips servers whose
 * preamble is already known, appends new ones to a shared list, and posts a sorted copy of the
 * list to the UI handler. The other modes are read through getServerList instead. Callers
 * construct, optionally set the UI handler and sorting type, call start, then stop or destroy;
 * reset clears the accumulated list.
 */
package com.lanmetro.common.library.search.udpsearch;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.lanmetro.common.library.datastruct.QCL_Server;
import com.lanmetro.common.library.search.udp.protocol.QCL_Protocols;
import com.lanmetro.common.library.search.upnpsearch.QCL_UPNPControllPoint;
import com.lanmetro.debugtools.DebugLog;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.UPnP;

public class QCL_SearchController {    

    /**
     * Search method codes. Any other value passed to the constructor creates no control point, and
     * start, search and stop then return true without doing anything.
     */
    public static final int UNKNOW_SEARCH = 0;
    public static final int UPNP_SEARCH = 1;
    public static final int UDP_SEARCH = 2;
    public static final int UDP_ASYNC_SEARCH = 3;

    public static final String TAG = "SearchController - ";

    private int searchMethod = UNKNOW_SEARCH;
    /**
     * Refilled from the UPnP control point on each getServerList call in UPnP mode.
     */
    private DeviceList devicelist;

    private QCL_UPNPControllPoint upnpControllPoint = null;
    private QCL_UDPControllPoint udpControllPoint = null;

    /**
     * Message code used both for packets queued to the parse thread and for list updates sent to
     * the UI handler; stop removes pending parse messages by this code.
     */
    public static final int SEARCH_UPDATE_UI_SERVER_LIST = 0;

    /**
     * Receives messages whose obj is a sorted ArrayList of QCL_Server. If it is null, parsed
     * servers are only accumulated.
     */
    private Handler mUpdateUIServerListHandler = null;
    private HandlerThread mParsePacketHandlerThread = null;
    private Handler mParsePacketHandler = null;
    /**
     * Servers found in asynchronous mode. The parse thread creates it lazily, and it serves as its
     * own lock for scans, adds, clears and clones.
     */
    private ArrayList<QCL_Server> mServerList = null;


    /**
     * Defaults to name order. SORTING_TYPE_NAME and SORTING_TYPE_COUNT both sort by name, because
     * sortingServerList only tells NONE apart from the rest.
     */
    private int mSortingType = SORTING_TYPE_NAME;
    public static final int SORTING_TYPE_NONE = 0;
    public static final int SORTING_TYPE_NAME = 1;
    public static final int SORTING_TYPE_COUNT = 2;

    /**
     * Callback given to the UDP control point in asynchronous mode. It does no parsing itself: it
     * wraps the event parameter in a message and queues it to the parse thread, and drops it if
     * that handler is not set.
     */
    private QCL_PacketReceivedEvent mPacketReceivedEvent = new QCL_PacketReceivedEvent() {
        @Override
        public void fire(QCL_PacketReceivedEventParam param ) {
            if( param == null ){
                return;
            }

            Message msg = Message.obtain();
            if( msg == null ){
                return;
            }

            msg.what = SEARCH_UPDATE_UI_SERVER_LIST;
            msg.obj = param;

            if( mParsePacketHandler != null ){
                DebugLog.log("SearchController - mParsePacketHandler.sendMessage()");
                mParsePacketHandler.sendMessage( msg );
            }

        }
    };

    /**
     * Constructor Method
     * @param searchMethod int, UPNP_SEARCH, UDP_SEARCH or UDP_ASYNC_SEARCH
     */
    public QCL_SearchController(Context context, int searchMethod) {
        this.searchMethod = searchMethod;

        // Creates the parse thread and its handler for every search method, not only the
        // asynchronous one, so destroy is needed to quit it.
        if( mParsePacketHandlerThread == null && mParsePacketHandler == null ){
            mParsePacketHandlerThread = new HandlerThread("SearchLocalServerParsePacketHandlerThread");
            mParsePacketHandlerThread.start();

            mParsePacketHandler = new Handler( mParsePacketHandlerThread.getLooper() ) {
                @Override
                public void handleMessage(Message msg) {
                    // Runs on the parse thread; the packet is read through a copy of its byte
                    // array.
                    QCL_PacketReceivedEventParam param = (QCL_PacketReceivedEventParam)msg.obj;

                    if( param == null ){
                        return;
                    }

                    byte[] data = param.getByteArrayData();

                    if( data == null ){
                        return;
                    }

                    // Only packets whose header command id is 1 are parsed further; others are
                    // dropped without touching the list or the UI.
                    int cmdId = QCL_Protocols.getCmdHeaderCommandId( data );
                    
                    if( cmdId != 1 ){
                        return;
                    }

                    String localAddress = param.getLocalAddress();
                    int slashIndex = localAddress.indexOf("/");
                    String address = localAddress.substring( slashIndex + 1,  localAddress.length() );

                    DebugLog.log("SearchController - address: " + address );

                    // Each tag is copied into a fixed zero-filled buffer, and the whole buffer
                    // becomes a String. The zero padding is removed later by trim, which drops
                    // leading and trailing characters up to the space character.
                    byte[] tlvServerName = new byte[23412];
                    QCL_Protocols.getTagData( data, data.length, 1, tlvServerName, tlvServerName.length );
                    String serverName = new String( tlvServerName, 0, tlvServerName.length );
                    DebugLog.log("SearchController - Server name: " + serverName.trim() );

                    byte[] tlvModelNameBuff = new byte[1024];
                    QCL_Protocols.getTagData( data, data.length, 40, tlvModelNameBuff, tlvModelNameBuff.length );
                    String serverModelName = new String( tlvModelNameBuff, 0, tlvModelNameBuff.length );
                    DebugLog.log("SearchController - Model name: " + serverModelName.trim() );

                    byte[] tlvInternalModelNameBuf = new byte[1024];
                    QCL_Protocols.getTagData( data, data.length, 41, tlvInternalModelNameBuf, tlvInternalModelNameBuf.length );
                    String serverInternalModelName = new String( tlvInternalModelNameBuf, 0, tlvInternalModelNameBuf.length );
                    DebugLog.log("SearchController - Internal model name: " + serverInternalModelName.trim() );

                    byte[] tlvDisplayModelNameBuf = new byte[1024];
                    QCL_Protocols.getTagData( data, data.length, 73, tlvDisplayModelNameBuf, tlvDisplayModelNameBuf.length );
                    String serverDisplayModelName = new String( tlvDisplayModelNameBuf, 0, tlvDisplayModelNameBuf.length );
                    DebugLog.log("SearchController - Display model name: " + serverDisplayModelName.trim() );
                    
                    byte[] tlvCloudName = new byte[1024];
                    QCL_Protocols.getTagData( data, data.length, 552, tlvCloudName, tlvCloudName.length );
                    // If every byte of the buffer is still zero, the cloud name becomes the empty
                    // string instead of 1024 NUL characters.
                    boolean isCloudInit= false;
                    for(int i=0; i<tlvCloudName.length; i++) {
                    	if(tlvCloudName[i]!=0)
                    		isCloudInit = true;
                    }
                    String serverMyQnapCloudName = new String( tlvCloudName, 0, tlvCloudName.length );
                    if(!isCloudInit)
                    	serverMyQnapCloudName="";
                    
                    if( !serverMyQnapCloudName.isEmpty() && !serverMyQnapCloudName.equals("")) {
                        DebugLog.log("SearchController - myQNAPcloud name: " + serverMyQnapCloudName.trim() );
                    }

                    // The model name is tested before trimming. A match sets isQGenie, which turns
                    // on the all-zero MAC filter below.
                    boolean isQGenie;
                    if(serverModelName.toLowerCase().startsWith("tgb") || serverModelName.toLowerCase().startsWith("qgenie"))
                    {
                        isQGenie = true;
                    }
                    else isQGenie = false;


                    // The header MAC string is the dedupe key: it is stored as the preamble and
                    // compared against existing entries.
                    String mac = QCL_Protocols.getCmdHeaderMacAddress(data);

                    int isConfiuredValue = QCL_Protocols.getTagDataInt( data, data.length, 32 );
                    DebugLog.log("SearchController - Server is configured: " + isConfiuredValue );

                    String version = QCL_Protocols.getVersionNumber( data, data.length );
                    DebugLog.log("SearchController - Server FW version: " + version );

                    for(int i=0; i<tlvCloudName.length; i++) {
                        tlvCloudName[i]=0;
                    }


                    int isWebEnable = QCL_Protocols.getTagDataInt( data, data.length, 257 );

                    DebugLog.log("SearchController - Server is Web Enable: " + isWebEnable );

                    int isSslEnable = QCL_Protocols.getTagDataInt( data, data.length, 258 );

                    DebugLog.log("SearchController - Server is Secure Web Enable: " + isSslEnable );

                    int isAdminSslEnable = QCL_Protocols.getTagDataInt( data, data.length, 259 );

                    DebugLog.log("SearchController - Server is Secure Admin Enable: " + isAdminSslEnable );

                    // Port tags that are zero or negative become -1. The system secure, web and
                    // web secure ports also become -1 when their matching enable flag is 0; for
                    // example, web port 8080 with flag 0 reaches the server as "-1".
                    int systemPort = QCL_Protocols.getTagDataInt( data, data.length, 53 );
                    if( systemPort <= 0 ){
                        systemPort = -1;
                    }

                    DebugLog.log("SearchController - Server System port: " + systemPort );

                    int systemSecurePort = QCL_Protocols.getTagDataInt( data, data.length, 263 );

                    if( systemSecurePort <= 0 || isAdminSslEnable == 0 ){
                        systemSecurePort = -1;
                    }

                    DebugLog.log("SearchController - Server System secure port: " + systemSecurePort );

                    int webPort = QCL_Protocols.getTagDataInt( data, data.length, 261 );

                    if( webPort <= 0 || isWebEnable == 0 ){
                        webPort = -1;
                    }

                    DebugLog.log("SearchController - Server web port: " + webPort );

                    int webSecurePort = QCL_Protocols.getTagDataInt( data, data.length, 262 );

                    if( webSecurePort <= 0 || isSslEnable == 0 ){
                        webSecurePort = -1;
                    }

                    DebugLog.log("SearchController - Server web secure port: " + webSecurePort );

                    // Scans the whole list without stopping at the first match. A matching
                    // preamble means this packet only triggers a UI refresh, not a new entry.
                    boolean isServerPreambleExist = false;
                    if( mServerList == null ){
                        mServerList = new ArrayList<QCL_Server>();
                    } else if( mServerList.size() > 0 ){
                        synchronized ( mServerList ){
                            for( QCL_Server server : mServerList ){
                                String serverPreamble = server.getPreamble();
                                if( serverPreamble.equals( mac ) ){
                                    isServerPreambleExist = true;
                                }
                            }                            
                        }
                    }

                    // An all-zero MAC is filtered out only when isQGenie is set; other models with
                    // that MAC still pass.
                    boolean isNotZeroMac = true;
                    if( isQGenie == true && mac.equals("00-00-00-00-00-00")){
                        isNotZeroMac = false;
                    }

                    QCL_Protocols.getMacAddressListInBytes(data);

                    // The preamble keeps the dashed form; mac0 uses colons
                    String mac0;
                    if( mac != null ){
                        mac0 = mac.replaceAll( "-", ":" );
                    } else {
                        mac0 = "";
                    }

                    // A server is added only when its preamble is new, its MAC passes the filter
                    // above and supportDeviceModelName accepts its untrimmed model name.
                    if (isServerPreambleExist != true && isNotZeroMac == true && supportDeviceModelName( serverModelName ) == true ) {
                        synchronized ( mServerList ){
                            QCL_Server server = new QCL_Server.Builder()
                                                              .setName( serverName.trim() )
                                                              .setHost( address.toString() )
                                                              .setConfigured( isConfiuredValue == 1 ? true : false )
                                                              .setSystemPort( Integer.toString( systemPort ) )
                                                              .setSystemSSLPort( Integer.toString( systemSecurePort ) )
                                                              .setWebPort(  Integer.toString( webPort ) )
                                                              .setWebSSLPort( Integer.toString( webSecurePort ) )
                                                              .setMac0( mac0 )
                                                              .setPreamble( mac )
                                                              .setFirmwareVersion( version )
                                                              .setIsSecureWebEnable( isSslEnable == 1 ? true : false )
                                                              .setIsSecureAdminEnable( isAdminSslEnable == 1 ? true : false )
                                                              .setModelName( serverModelName.trim() )
                                                              .setInternalModelName( serverInternalModelName.trim() )
                                                              .setDisplayModelName( serverDisplayModelName.trim() )
                                                              .setIsQGenie( isQGenie == true ? true : false)
                                                              .setMycloudnas( serverMyQnapCloudName.trim() )
                                                              .build();
                            mServerList.add( server );
                        }
                    }


                    // The UI is updated after every command-1 packet, duplicates included, with a
                    // fresh sorted copy, so the UI handler never receives the live list.
                    if( mUpdateUIServerListHandler != null ){
                        Message m = Message.obtain();

                        if( m == null ){
                            return;
                        }

                        m.what = SEARCH_UPDATE_UI_SERVER_LIST;
                        ArrayList<QCL_Server> serverList = sortingServerList( mServerList );
                        m.obj = serverList;

                        mUpdateUIServerListHandler.sendMessage( m );

                    }

                }
            };
        }

        if (this.searchMethod == UPNP_SEARCH ) {
            UPnP.setEnable(9);

            upnpControllPoint = new QCL_UPNPControllPoint(context);

        } else if (this.searchMethod == UDP_SEARCH ||
                   this.searchMethod == UDP_ASYNC_SEARCH ) {
			udpControllPoint = new QCL_UDPControllPoint();
        }

    }
    
    /**
     * In asynchronous mode this hands mPacketReceivedEvent to the control point, which is how
     * packets reach the parse thread. Returns false only for UNKNOW_SEARCH.
     */
    public boolean start() throws SocketException {
        if( searchMethod == UNKNOW_SEARCH ){
            return false;
        } else if(searchMethod == UPNP_SEARCH) {
            upnpControllPoint.start();
        } else if (searchMethod == UDP_SEARCH ) {
            udpControllPoint.start();
        } else if (searchMethod == UDP_ASYNC_SEARCH ) {
        	udpControllPoint.asyncStartEx( mPacketReceivedEvent );
        }
        return true;
    }

    /**
     * Only UPnP gets an explicit search request; the UDP modes return true here without doing
     * anything.
     */
    public boolean search() {
        if( searchMethod == UNKNOW_SEARCH ){
            return false;
        } else if(searchMethod == UPNP_SEARCH) {
            upnpControllPoint.search();
        }
        return true;
    }

    public boolean stop() {
        if( searchMethod == UNKNOW_SEARCH ){
            return false;
        } else if(searchMethod == UPNP_SEARCH) {
            upnpControllPoint.stop();
        } else if (searchMethod == UDP_SEARCH ) {
            udpControllPoint.stop();
        } else if (searchMethod == UDP_ASYNC_SEARCH ) {
        	// Packets that are queued but not yet handled are dropped, so they add no servers and
        	// post no updates after stopping.
        	udpControllPoint.asyncStop();
        	if( mParsePacketHandler != null ){
        	    mParsePacketHandler.removeMessages( SEARCH_UPDATE_UI_SERVER_LIST );
        	}
        }
        return true;
    }

    /**
     * Stops the search, then quits the parse thread's looper. The thread field is cleared first,
     * so a second destroy skips this block.
     */
    public void destroy(){
        stop();

        if( mParsePacketHandler != null && mParsePacketHandlerThread != null ){
                mParsePacketHandler.removeCallbacks( mParsePacketHandlerThread );
                HandlerThread ht = mParsePacketHandlerThread;
                mParsePacketHandlerThread = null;
                ht.getLooper().quit();
        }
    }


    /**
     * The parse thread reads this field for each packet, so replacing or clearing the handler
     * takes effect from the next parsed packet.
     */
    public void setUpdateUIHandler( Handler uiHandler ){
        mUpdateUIServerListHandler = uiHandler;
    }

    /**
     * Return Server List according to searchMethod
     * @return
     * If UPnP Search method used, servers built from the UPnP device list
     * If UDP Search method used, servers built from the UDP device list
     * Otherwise an empty list, or null for an unknown search method
     */
    public ArrayList<QCL_Server> getServerList() {
        if( searchMethod == UNKNOW_SEARCH ){
            return null;
        }
        // A new list is built on each call. In asynchronous mode neither branch runs, so the list
        // is empty and results arrive only through the UI handler.
        ArrayList<QCL_Server> nasList = new ArrayList<QCL_Server>();
        if(searchMethod==UPNP_SEARCH) {
            devicelist = upnpControllPoint.getDeviceList();
            DebugLog.log(TAG + "Device list size: " + devicelist.size());
            for (int i = 0; i < devicelist.size(); i++) {
                Device device = devicelist.get(i);
                // Only devices whose manufacturer string contains a fixed substring are kept.
                if (device.getManufacture().indexOf("QNAP") != -1) {
                    String serverName = device.getFriendlyName();
                    String serverHost = device.getLocation();
                    int hostStart = serverHost.indexOf("http://")+"http://".length();
                    int hostEnd = serverHost.indexOf(":", "http://".length());
                    if (hostEnd < 0) {
                        hostEnd = serverHost.indexOf("/", hostStart);
                    }
                    if (hostEnd < 0) {
                        hostEnd = serverHost.length();
                    }
                    serverHost = serverHost.substring(hostStart, hostEnd);
                    DebugLog.log(TAG + "server serverHost" +serverHost);
                    nasList.add(new QCL_Server(serverName, serverHost));
                }
            }
            return nasList;
        } else if(searchMethod == UDP_SEARCH) {
            // Each UDP device item is reduced to its name and local address.
            ArrayList<QCL_ServerDeviceItem> deviceList = udpControllPoint.getDeviceList();
            int deviceCount = deviceList.size();
            DebugLog.log(TAG + "Device list size: " + deviceCount);
            QCL_ServerDeviceItem item = null;
            for(int  i = 0; i < deviceCount; i++) {
                item = deviceList.get(i);
                nasList.add(new QCL_Server(item.getServerName(), item.getLocalAddress()));
            }
        }
        return nasList;
    }

    /**
     * Clears the asynchronous list in place, so the next packet from a server seen before is added
     * again. The UI is not notified until that next packet.
     */
    public void reset(){
        ArrayList<QCL_Server> serverList = mServerList;
        if( serverList != null ){
            synchronized ( serverList ){
                serverList.clear();
            }
        }
    }

    /**
     * Rejects model names starting with "nmp" in any letter case; null and empty names are
     * accepted.
     */
    private boolean supportDeviceModelName( String modelName ){

        boolean rtnValue = true;


        if( modelName != null && !modelName.equals("") && modelName.toLowerCase().startsWith("nmp") ){
            rtnValue = false;
        }


        return rtnValue;
    }

    public int getSortingType() {
        return mSortingType;
    }

    /**
     * Values outside 0 to 2 are ignored and the previous type is kept. The new type applies to the
     * next list sent to the UI.
     */
    public void setSortingType( int sortingType ) {
        if( sortingType < SORTING_TYPE_NONE || sortingType > SORTING_TYPE_COUNT ) {
            return;
        }

        mSortingType = sortingType;
    }

    /**
     * Returns a shallow copy taken under the list's lock, so sorting happens outside the lock and
     * never reorders the shared list. A null list gives null, and lists of zero or one entry come
     * back unsorted.
     */
    private ArrayList<QCL_Server> sortingServerList( ArrayList<QCL_Server> serverList ){
        if( serverList == null ){
            return null;
        }

        ArrayList<QCL_Server> sortingList;
        synchronized ( serverList ){
            sortingList = (ArrayList<QCL_Server>)serverList.clone();
        }

        if( mSortingType == SORTING_TYPE_NONE ||
                sortingList == null || sortingList.size() <= 1 ){
            return sortingList;
        }

        Collections.sort( sortingList, new Comparator<QCL_Server>() {
            @Override
            public int compare(QCL_Server lhs, QCL_Server rhs) {

                String lhsName = lhs.getName();
                String rhsName = rhs.getName();
                boolean rhsEmpty = rhsName == null || rhsName.length() <= 0;

                if( lhsName == null || lhsName.length() <= 0 ){
                    return rhsEmpty ? 0 : -1;
                }

                if( rhsEmpty ){
                    return 1;
                }
                
                return lhsName.compareToIgnoreCase( rhsName );
            }
        });

        return sortingList;
    }
}
