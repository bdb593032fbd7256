package com.lanmetro.common.library.search.udp.protocol;

import java.util.ArrayList;

/**
 * The LAN search packets. A client broadcasts a request to UDP port SEARCH_PORT; every server
 * answers the sender with a reply. All numbers are big-endian.
 *
 * Header (HEADER_LENGTH = 16 bytes):
 *   0-1   magic "QC"
 *   2-3   command id: CMD_SEARCH_REQUEST (0) or CMD_SERVER_INFO (1)
 *   4-9   MAC address of the server (zero in a request)
 *   10-12 firmware version major, minor, patch
 *   13-15 reserved, zero
 * Then tags up to the end of the packet, each: tag (2 bytes), length (2 bytes), value.
 * Text values are UTF-8 without terminator; number values are 1, 2 or 4 bytes.
 * A reply carries tag 1 server name, 32 configured (1 = yes), 40 model name, 41 internal model
 * name, 73 display model name, 53 system port, 257/258/259 web/secure web/secure admin enabled
 * (1 = yes), 261/262/263 web/secure web/secure system port, 552 cloud name, and TAG_MAC_LIST,
 * the MACs of all the server's network ports, 6 bytes each.
 */
public class QCL_Protocols {

	public static final int SEARCH_PORT = 9920;

	public static final int HEADER_LENGTH = 16;
	public static final byte[] MAGIC = { 'Q', 'C' };

	public static final int CMD_SEARCH_REQUEST = 0;
	public static final int CMD_SERVER_INFO = 1;

	public static final int TAG_MAC_LIST = 16;

	/**
	 * The command id of a packet, or -1 when it is no search packet.
	 */
	public static int getCmdHeaderCommandId(byte[] data) {
		if (data == null || data.length < HEADER_LENGTH || data[0] != MAGIC[0] || data[1] != MAGIC[1]) {
			return -1;
		}
		return readNumber(data, 2, 2);
	}

	/**
	 * The server MAC as "00-11-22-AA-BB-CC"; "" for a packet too short to hold one.
	 */
	public static String getCmdHeaderMacAddress(byte[] data) {
		if (data == null || data.length < HEADER_LENGTH) {
			return "";
		}
		return formatMac(data, 4);
	}

	/**
	 * The firmware version as "major.minor.patch", e.g. "5.1.0".
	 */
	public static String getVersionNumber(byte[] data, int dataLength) {
		if (data == null || dataLength < HEADER_LENGTH) {
			return "";
		}
		return (data[10] & 0xff) + "." + (data[11] & 0xff) + "." + (data[12] & 0xff);
	}

	/**
	 * Copies the value of the first tag found into buffer; a longer value is cut to the buffer
	 * size. A missing tag leaves buffer as it is. Returns the number of bytes copied.
	 */
	public static int getTagData(byte[] data, int dataLength, int tag, byte[] buffer, int bufferLength) {
		int offset = findTag(data, dataLength, tag);
		if (offset < 0 || buffer == null) {
			return 0;
		}
		int length = Math.min(readNumber(data, offset + 2, 2), Math.min(bufferLength, buffer.length));
		System.arraycopy(data, offset + 4, buffer, 0, length);
		return length;
	}

	/**
	 * The value of a number tag; 0 when the tag is missing or longer than 4 bytes.
	 */
	public static int getTagDataInt(byte[] data, int dataLength, int tag) {
		int offset = findTag(data, dataLength, tag);
		if (offset < 0) {
			return 0;
		}
		int length = readNumber(data, offset + 2, 2);
		if (length < 1 || length > 4) {
			return 0;
		}
		return readNumber(data, offset + 4, length);
	}

	/**
	 * The MACs of TAG_MAC_LIST, formatted as getCmdHeaderMacAddress does.
	 */
	public static ArrayList<String> getMacAddressListInBytes(byte[] data) {
		ArrayList<String> macList = new ArrayList<>();
		if (data == null) {
			return macList;
		}
		int offset = findTag(data, data.length, TAG_MAC_LIST);
		if (offset < 0) {
			return macList;
		}
		int length = readNumber(data, offset + 2, 2);
		for (int i = 0; i + 6 <= length; i += 6) {
			macList.add(formatMac(data, offset + 4 + i));
		}
		return macList;
	}

	/**
	 * Offset of the tag's header, or -1. A tag whose value runs past dataLength ends the search.
	 */
	private static int findTag(byte[] data, int dataLength, int tag) {
		if (data == null) {
			return -1;
		}
		int end = Math.min(dataLength, data.length);
		int offset = HEADER_LENGTH;
		while (offset + 4 <= end) {
			int currentTag = readNumber(data, offset, 2);
			int length = readNumber(data, offset + 2, 2);
			if (offset + 4 + length > end) {
				return -1;
			}
			if (currentTag == tag) {
				return offset;
			}
			offset += 4 + length;
		}
		return -1;
	}

	private static int readNumber(byte[] data, int offset, int length) {
		int value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | (data[offset + i] & 0xff);
		}
		return value;
	}

	private static String formatMac(byte[] data, int offset) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			if (i > 0) {
				sb.append("-");
			}
			sb.append(String.format("%02X", data[offset + i] & 0xff));
		}
		return sb.toString();
	}
}
