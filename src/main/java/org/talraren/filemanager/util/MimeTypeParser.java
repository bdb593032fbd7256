/*
 * Reads a mime type table from an XML pull parser into a new MimeTypes object, with one entry for
 * each "type" start tag. fromXmlResource shares the parser and the result table with
 * addMimeTypeStart through fields. The helper must therefore only run while the loop sits on a
 * start tag. Each call of fromXmlResource starts a fresh table.
 */
package org.talraren.filemanager.util;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads a mime type table of the form
 * &lt;MimeTypes&gt;&lt;type extension=".jpg" mimetype="image/jpeg" /&gt;...&lt;/MimeTypes&gt;.
 */
public class MimeTypeParser {

	public static final String TAG_MIMETYPES = "MimeTypes";
	public static final String TAG_TYPE = "type";

	public static final String ATTR_EXTENSION = "extension";
	public static final String ATTR_MIMETYPE = "mimetype";

	private XmlPullParser mXpp;
	private MimeTypes mMimeTypes;

	public MimeTypeParser() {
	}

	/**
	 * A "type" element without both attributes is skipped; other elements are ignored.
	 */
	public MimeTypes fromXmlResource(XmlResourceParser in) throws XmlPullParserException, IOException {
		// Parsing starts at the parser's current event, so tags it has already passed are not
		// seen.
		mXpp = in;
		mMimeTypes = new MimeTypes();

		int eventType = mXpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG && TAG_TYPE.equals(mXpp.getName())) {
				addMimeTypeStart();
			}
			eventType = mXpp.next();
		}

		return mMimeTypes;
	}

	private void addMimeTypeStart() {
		String extension = mXpp.getAttributeValue(null, ATTR_EXTENSION);
		String mimetype = mXpp.getAttributeValue(null, ATTR_MIMETYPE);

		if (extension != null && extension.length() > 0 && mimetype != null && mimetype.length() > 0) {
			// MimeTypes.put takes the mime type first and the extension second, the reverse of the
			// attribute order.
			mMimeTypes.put(mimetype, extension);
		}
	}
}
