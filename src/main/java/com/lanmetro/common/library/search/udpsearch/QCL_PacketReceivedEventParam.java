/*
 * Carries one received packet's bytes and local address string from the packet event to its
 * parser, and copies the byte array on every set and get.
 */
package com.lanmetro.common.library.search.udpsearch;

public class QCL_PacketReceivedEventParam {

    private byte[] mByteArrayData = null;
    private String mLocalAddress = "";


    public QCL_PacketReceivedEventParam() {

    }

    public byte[] getByteArrayData(){
        if(mByteArrayData != null ){
            return mByteArrayData.clone();
        }
        return null;
    }

    public void setByteArrayData(byte[] data){
        // A null argument is ignored, so any earlier data stays in place.
        if( data != null ){
            mByteArrayData = data.clone();
        }
    }

    public String getLocalAddress(){
        return new String(mLocalAddress);
    }

    public void setLocalAddress(String localAddress){
        mLocalAddress = new String( localAddress );
    }
}
