/*
 * Decides whether an audio codec description can be played: any codec passes when ExternalLibVLC
 * reports support, otherwise the four codec names in the constants are refused and every other
 * name is accepted.
 */
package com.zendavel.media.util;

import org.videolan.libvlc.ExternalLibVLC;

public class MediaFormatUtil {
	public static final String VLC_CODECT_A52="A52 Audio (aka AC3)";
	public static final String VLC_CODECT_EAC3="A/52 B Audio (aka E-AC3)";
	public static final String VLC_CODECT_DTS="DTS Audio";
	public static final String VLC_CODECT_TRUEHD="TrueHD Audio";
    /**
     * Names match by exact, case-sensitive equals, so "DTS audio" would pass; audioformat is only
     * dereferenced when ExternalLibVLC is unsupported.
     */
    public static boolean VerifyAudioFormatSupport(String audioformat){
        boolean result=false;
        do{
            if(ExternalLibVLC.isSupported()){
                result=true;
                break;
            }
            else{
            	if(audioformat.equals(VLC_CODECT_A52))
            		break;
            	if(audioformat.equals(VLC_CODECT_EAC3))
            		break;
            	if(audioformat.equals(VLC_CODECT_DTS))
            		break;
            	if(audioformat.equals(VLC_CODECT_TRUEHD))
            		break;
                result=true;
            }    
        }while(false);
        return result;
    }        
}
