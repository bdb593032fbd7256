package com.lanmetro.common.library.util;

/**
 * Compares dotted version numbers ("4.2.0", "4.3.4.0416", "5.0.1 build 20230101").
 * Each part is compared as a number; a missing part counts as 0, and a part that does not start
 * with digits counts as 0, so an empty or unreadable version is the lowest one.
 */
public class QCL_FirmwareParserUtil {

    /**
     * @return 1 when targetVersion is newer than baseVersion, 0 when they are the same, -1 when it
     * is older. Every part of both versions is compared.
     */
    public static int compareNASFWversion(String baseVersion, String targetVersion) {
        return compareVersion(baseVersion, targetVersion, Integer.MAX_VALUE);
    }

    /**
     * @return true when the NAS firmware version is minVersion or newer.
     */
    public static boolean validNASFWversion(String minVersion, String firmwareVersion) {
        return compareNASFWversion(minVersion, firmwareVersion) >= 0;
    }

    /**
     * Like compareNASFWversion, on the first three parts only (an app version's build part is
     * left out): 1 when currentVersion is newer than checkVersion, 0 same, -1 older.
     */
    public static int compareAPPversion(String checkVersion, String currentVersion) {
        return compareVersion(checkVersion, currentVersion, 3);
    }

    private static int compareVersion(String baseVersion, String targetVersion, int maxParts) {
        String[] base = splitVersion(baseVersion);
        String[] target = splitVersion(targetVersion);
        int count = Math.min(Math.max(base.length, target.length), maxParts);
        for (int i = 0; i < count; i++) {
            long basePart = i < base.length ? parsePart(base[i]) : 0;
            long targetPart = i < target.length ? parsePart(target[i]) : 0;
            if (targetPart > basePart) {
                return 1;
            } else if (targetPart < basePart) {
                return -1;
            }
        }
        return 0;
    }

    private static String[] splitVersion(String version) {
        if (version == null) {
            return new String[0];
        }
        // Only the part before a space counts: "4.3.4 build 0416" is 4.3.4.
        String trimmed = version.trim();
        int space = trimmed.indexOf(' ');
        if (space >= 0) {
            trimmed = trimmed.substring(0, space);
        }
        if (trimmed.isEmpty()) {
            return new String[0];
        }
        return trimmed.split("\\.");
    }

    private static long parsePart(String part) {
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
