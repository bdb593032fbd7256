/*
 * Builds a VSXmlDmcRenderListResult of media renderer devices from SAX events. QDocRoot start
 * creates the result, a device start tag creates tempDevice, and a playerStatus start tag attaches
 * a fresh QCL_DmcPlayerStatus to it. End tags then route the buffered text to the list, to the
 * device, or to its player status, depending on which of these exist, and a device joins the list
 * when its end tag arrives. Element names are matched case-sensitively and nothing is padded, so
 * getDeviceList returns the result as parsed.
 */
package com.zendavel.qdk.qtshttp.videostationpro;

import com.lanmetro.common.library.datastruct.multizone.QCL_DmcPlayerStatus;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VSXmlDmcRenderListParser extends DefaultHandler {
    public static VSXmlDmcRenderListResult data;
    StringBuffer sb = new StringBuffer();
    /**
     * Set at each device start tag and not cleared at its end, so after the first device starts
     * every later end tag goes through the device branch in endElement.
     */
    private VSXmlDmcRenderDeviceInfo tempDevice = null;

    /**
     * Null until a QDocRoot start tag has been seen; the static field is shared by every instance.
     */
    public static VSXmlDmcRenderListResult getDeviceList() {
        return data;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes)
            throws SAXException {
        // Clearing here leaves sb holding only text after the latest start tag, which for a leaf
        // element is its own text.
        sb.delete(0, sb.length());
        if (localName.equals("QDocRoot")) {
            data = new VSXmlDmcRenderListResult();
        } else if (localName.equals("device")) {
            tempDevice = new VSXmlDmcRenderDeviceInfo();
        } else if (localName.equals("playerStatus")) {
            // Once a player status is attached, further fields of this device go to the player status
            QCL_DmcPlayerStatus playStatus = new QCL_DmcPlayerStatus();
            // A playerStatus start before any device start creates a status that is not kept
            // anywhere.
            if (tempDevice != null) {
                tempDevice.setDmcPlayerStatus(playStatus);
            }
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        String curString = sb.toString();
        // With no device begun yet, only status and deviceCount are read, straight into the list
        // result.
        if (tempDevice == null) {
            if (localName.equals("status")) {
                data.setStatus(curString);
            } else if (localName.equals("deviceCount")) {
                data.setDeviceCount(curString);
            }
        } else {

            if (localName.equals("device")) {
                // Adding at the end tag means a device is listed after its fields and player
                // status have been set on it; the same object stays in tempDevice after this.
                data.getDeviceList().add(tempDevice);
            }

            // Whether a player status is attached decides where a name goes: deviceName before the
            // playerStatus start tag sets the device's name, after it sets the player's name.
            if (tempDevice.getDmcPlayerStatus() == null) {
                if (data != null) {
                    if (localName.equals("deviceName")) {
                        tempDevice.setDeviceName(curString);
                    } else if (localName.equals("deviceId")) {
                        tempDevice.setDeviceID(curString);
                    } else if (localName.equals("ip")) {
                        tempDevice.setIp(curString);
                    } else if (localName.equals("type")) {
                        tempDevice.setType(curString);
                    } else if (localName.equals("maxVolume")) {
                        tempDevice.setMaxVolume(curString);
                    } else if (localName.equals("mac")) {
                        tempDevice.setMac(curString);
                    } else if (localName.equals("deviceType")) {
                        tempDevice.setDeviceType(curString);
                    } else if (localName.equals("active")) {
                        tempDevice.setActive(curString);
                    } else if (localName.equals("installed")) {
                        tempDevice.setInstalled(curString);
                    } else if (localName.equals("model")) {
                        tempDevice.setModel(curString);
                    } else if (localName.equals("authMethod")) {
                        tempDevice.setAuthMethod(curString);
                    }
                }
            } else {
                // Every value here stays a string; totals, times and volume are passed on as text
                // with no parsing.
                QCL_DmcPlayerStatus playerInfo = tempDevice.getDmcPlayerStatus();
                if (localName.equals("deviceName")) {
                    playerInfo.setDeviceName(curString);
                } else if (localName.equals("playerState")) {
                    playerInfo.setPlayerState(curString);
                } else if (localName.equals("playMode")) {
                    playerInfo.setPlayMode(curString);
                } else if (localName.equals("playlistTitle")) {
                    playerInfo.setPlaylistTitle(curString);
                } else if (localName.equals("appType")) {
                    playerInfo.setAppType(curString);
                } else if (localName.equals("trackType")) {
                    playerInfo.setTrackType(curString);
                } else if (localName.equals("trackContentType")) {
                    playerInfo.setTrackContentType(curString);
                } else if (localName.equals("trackContent")) {
                    playerInfo.setTrackContent(curString);
                } else if (localName.equals("currTrack")) {
                    playerInfo.setCurrTrack(curString);
                } else if (localName.equals("totalTracks")) {
                    playerInfo.setTotalTracks(curString);
                } else if (localName.equals("currTime")) {
                    playerInfo.setCurrTime(curString);
                } else if (localName.equals("totalTime")) {
                    playerInfo.setTotalTime(curString);
                } else if (localName.equals("playlistOwner")) {
                    playerInfo.setPlayListOwner(curString);
                } else if (localName.equals("playlistTag")) {
                    playerInfo.setPlayListTag(curString);
                } else if (localName.equals("volume")) {
                    playerInfo.setVolume(curString);
                } else if (localName.equals("mute")) {
                    playerInfo.setMute(curString);
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        sb.append(ch, start, length);
    }

}
