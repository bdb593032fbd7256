package org.talraren.filemanager;

import java.util.List;

/**
 * Result of one DirectoryScanner pass, sent with message 500.
 */
public class DirectoryContents {
	public List<IconifiedText> listDir;
	public List<IconifiedText> listFile;
	public List<IconifiedText> listSdCard;

	/**
	 * True when the directory holds a ".nomedia" file.
	 */
	public boolean noMedia;
}
