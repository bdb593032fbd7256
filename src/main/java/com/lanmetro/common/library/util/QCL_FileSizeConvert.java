/*
 * Turns byte counts into readable size strings and back, and sums file sizes on disk. The two
 * convertToStringRepresentation forms and convertToStringRepresentationWithFloat pick the largest
 * unit from dividers that fits and format the value with it, taking labels from getUnitStrings.
 * bytesToHuman uses its own thresholds up to exabytes, and humanToByte parses text such as "2 MB".
 * getFileSize and getFileListSize read the size of a single file and of a directory tree.
 */
package com.lanmetro.common.library.util;

import android.content.Context;
import android.content.res.Resources;

import com.lanmetro.common.library.R;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QCL_FileSizeConvert {
    /**
     * Cached once a Context supplies the localized labels and never reloaded, so a later locale
     * change is not picked up; the order matches dividers.
     */
    private static String[] units = null;
    private static final long K = 1024;
    private static final long M = K * K;
    private static final long G = M * K;
    private static final long T = G * K;
    private static final long P = T * K;

    /**
     * Largest first, so the first divider not above the value picks the unit; petabytes are not in
     * the list, so 2048 TB shows as "2048.0 TB".
     */
    private static final long[] dividers = new long[] { T, G, M, K, 1 };

    /**Get localized unit strings from resources. ex: In English america, units = {"TB", "GB", "MB", "KB", "B"}
     * */
    public static String[] getUnitStrings(Context context){
        if(units == null){
            if(context == null){
                // Without a context the English labels are returned but not cached, so a later
                // call with a context can still load localized ones.
                return new String[] { "TB", "GB", "MB", "KB", "B" };
            }
            else{
                Resources res = context.getResources();
                units = new String[]{res.getString(R.string.qcl_str_size_tb),
                        res.getString(R.string.qcl_str_size_gb),
                        res.getString(R.string.qcl_str_size_mb),
                        res.getString(R.string.qcl_str_size_kb),
                        res.getString(R.string.qcl_str_size_b)};
            }
        }
        return units;
    }
    /** As convertToStringRepresentation(Context, long) without a context: English units. */
    public static String convertToStringRepresentation(final long value) {
        return convertToStringRepresentation(null, value);
    }

    public static String convertToStringRepresentation(Context context, final long value) {
        // Zero and negative values show as zero kilobytes, with no space in the context-free form.
        if (value < 1) {
            return context == null ? "0KB" : "0" + context.getResources().getString(R.string.qcl_str_size_kb);
        }
        String result = null;
        for (int i = 0; i < dividers.length; i++) {
            final long divider = dividers[i];
            if (value >= divider) {
                // Example: 1536 first fits K, giving 1.5 with unit KB, which format truncates to
                // "1 KB"; 1610612736 reaches G and gives "1.5 GB".
                result = format(value, divider, getUnitStrings(context)[i]);
                break;
            }
        }
        return result;
    }

    private static String format(final long value, final long divider, final String unit) {
        final double result = divider > 1 ? (double) value / (double) divider : (double) value;
        // Only the exact English labels KB and B are shown as truncated integers; any localized
        // label, even for those units, gets one decimal place.
        if(unit.equals("KB") || unit.equals("B")){
            return String.format("%d %s", (int)result, unit);
        }
        else{
            return String.format("%.1f %s", result, unit);
        }
    }

    /**Convert input byte type to string. It's a optional function that allow you to display float number with specified decimal places such as 3.15(2 decimal places) = 3.145111.*/
    public static String convertToStringRepresentationWithFloat(Context context, final long value, int decimal_place, boolean ignore_decimal_place_for_byte_unit) {
        if (value < 1) {
            return context == null ? "0 B" : "0 " + context.getResources().getString(R.string.qcl_str_size_b);
        }
        String result = null;
        for (int i = 0; i < dividers.length; i++) {
            final long divider = dividers[i];
            if (value >= divider) {
                result = formatFloat(context, value, divider, getUnitStrings(context)[i], decimal_place, ignore_decimal_place_for_byte_unit);
                break;
            }
        }
        return result;
    }

    private static String formatFloat(Context context, final long value, final long divider, final String unit, int decimal_place, boolean ignore_decimal_place_for_byte_unit) {
        final double result = divider > 1 ? (double) value / (double) divider : (double) value;
        // The byte label is matched both in English and in the context's language, and only when a
        // context is given.
        if(context != null && ignore_decimal_place_for_byte_unit){
            if(unit.equals("B") || unit.equals(context.getResources().getString(R.string.qcl_str_size_b))){
                decimal_place = 0;
            }
        }
        switch (decimal_place){
            case 0:{
                return String.format("%.0f %s", result, unit);
            }

            case 1:{
                return String.format("%.1f %s", result, unit);
            }

            case 2:{
                return String.format("%.2f %s", result, unit);
            }

            case 3:{
                return String.format("%.3f %s", result, unit);
            }

            case 4:{
                return String.format("%.4f %s", result, unit);
            }

            // Decimal places outside 0 to 4 fall back to none: 1536 with 2 places gives "1.50 KB",
            // and with 7 places gives "2 KB".
            default:{
                return String.format("%.0f %s", result, unit);
            }
        }
    }

    private static String floatForm(double d)
    {
        // At most two decimals, trailing zeros dropped, and always a period as the separator
        // whatever the device locale: 1.5 stays "1.5", and 2.0 becomes "2".
        DecimalFormat format = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.ENGLISH));
        format.setDecimalSeparatorAlwaysShown(false);
        return format.format(d);
    }

    public static String bytesToHuman(Context context, long size)
    {
        // Returns an empty string without a context, since every label except the exabyte one is a
        // string resource; 1536 gives "1.5" plus the kilobyte label.
        if(context == null) return "";
        long Kb = 1  * 1024;
        long Mb = Kb * 1024;
        long Gb = Mb * 1024;
        long Tb = Gb * 1024;
        long Pb = Tb * 1024;
        long Eb = Pb * 1024;

        if (size <  Kb)                 return floatForm(        size     ) + " " + context.getString(R.string.qcl_str_size_b);
        if (size >= Kb && size < Mb)    return floatForm((double)size / Kb) + " " + context.getString(R.string.qcl_str_size_kb);
        if (size >= Mb && size < Gb)    return floatForm((double)size / Mb) + " " + context.getString(R.string.qcl_str_size_mb);
        if (size >= Gb && size < Tb)    return floatForm((double)size / Gb) + " " + context.getString(R.string.qcl_str_size_gb);
        if (size >= Tb && size < Pb)    return floatForm((double)size / Tb) + " " + context.getString(R.string.qcl_str_size_tb);
        if (size >= Pb && size < Eb)    return floatForm((double)size / Pb) + " " + context.getString(R.string.qcl_str_size_pb);
        // Eb is 2^60, so only values from there up to Long.MAX_VALUE land here, with a literal
        // label.
        if (size >= Eb)                 return floatForm((double)size / Eb) + " Eb";

        return "???";
    }
    public static long humanToByte(String data){
        if(data == null || data.isEmpty())  return 0;
        data = data.toLowerCase();
        // Input is lowercased first, and the first run of digits followed by optional spaces and
        // one to four letters is read. "2 MB" gives 2 and "mb", so 2097152; an unlisted unit such
        // as "kbps", or no match at all, gives 0.
        Matcher m = Pattern.compile("(\\d+)(\\s)*([A-Z,a-z]{1,4})").matcher(data);
        if(m.find()){
            String num  = m.group(1);   //0 ~ 9
            String unit = m.group(3);   //Kb, Mb etc.
            long val    = Long.parseLong(num);
            if(unit.equals("b") || unit.equals("byte"))         return val;
            else if(unit.equals("kb"))                          return val * 1024;
            else if(unit.equals("mb"))                          return val * (1024 * 1024);
            else if(unit.equals("gb"))                          return val * (1024 * 1024 * 1024);
            else if(unit.equals("tb"))                          return val * (1024 * 1024 * 1024 * ((long)1024));
            else if(unit.equals("pb"))                          return val * (1024 * 1024 * 1024 * ((long)1024) * 1024);
        }
        return 0;
    }
    public static long getFileSize(File file) throws Exception{
        FileInputStream fis = null; 
        long size = 0; 
        try{
            if(file.exists()){
                fis = new FileInputStream(file);
                // A missing file is created empty and reported as 0, and any exception here is
                // swallowed and also leaves 0.
                size = fis.available();
            }else{
                file.createNewFile();
            }
        }catch(Exception e){
        }
        finally{
            if(fis!=null)
                fis.close(); 
        }
        return size; 
    }
    
    public static long getFileListSize(File file) throws Exception{
        long size = 0; 
        // Adds up file lengths through all subdirectories; listFiles returns null for a
        // non-directory or an unreadable one, which then counts as 0.
        File[] flist = file.listFiles(); 
        int i = 0; 
        for(i = 0 ; flist!=null&&i<flist.length ; i++){
            if(flist[i].isDirectory()){
                size = size + getFileListSize(flist[i]); 
            }else{
                size = size + flist[i].length(); 
            }
        }
        return size;    
    }
}
