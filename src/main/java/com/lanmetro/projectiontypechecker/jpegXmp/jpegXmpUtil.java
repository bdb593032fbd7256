package com.lanmetro.projectiontypechecker.jpegXmp;

import android.util.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads the Google photo sphere metadata (GPano:ProjectionType) from the XMP packet of a JPEG,
 * which sits in an APP1 segment starting with the XMP header.
 */
public class jpegXmpUtil
{
	private static final String TAG = "jpegXmpUtil";
	private static final String XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0";
	private static final String GOOGLE_PANORAMA_NAMESPACE = "http://ns.google.com/photos/1.0/panorama/";
	private static final String PROJECT_TYPE = "ProjectionType";
	private static final String PANORAMA_EQUIRECTANGULAR = "equirectangular";
	private static final String PANORAMA_CYLINDRICAL = "cylindrical";

	private static final int MARKER_SOI = 0xD8;
	private static final int MARKER_APP1 = 0xE1;
	private static final int MARKER_SOS = 0xDA;
	private static final int MARKER_EOI = 0xD9;

	public final static int PANORAMA_TYPE_NONE = 0;
	public final static int PANORAMA_TYPE_EQUIRECTANGULAR = 1;
	public final static int PANORAMA_TYPE_CYLINDRICAL = 2;

	/**
	 * The value is compared ignoring case. A file that is no JPEG, has no XMP, or cannot be read
	 * gives PANORAMA_TYPE_NONE.
	 */
	public static int getPanoramaType(String filePath)
	{
		try
		{
			String xmp = extractXmp(filePath);
			if( xmp == null )
				return PANORAMA_TYPE_NONE;

			String sType = getProjectionType(xmp);
			if( sType != null )
			{
				if( sType.trim().equalsIgnoreCase(PANORAMA_EQUIRECTANGULAR) )
					return PANORAMA_TYPE_EQUIRECTANGULAR;
				else if( sType.trim().equalsIgnoreCase(PANORAMA_CYLINDRICAL) )
					return PANORAMA_TYPE_CYLINDRICAL;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		catch (OutOfMemoryError outOfMemoryError)
		{
			outOfMemoryError.printStackTrace();
		}

		return PANORAMA_TYPE_NONE;
	}

	/**
	 * Walks the segments up to the image data and returns the first XMP packet, or null.
	 */
	private static String extractXmp(String filePath) throws IOException
	{
		DataInputStream in = new DataInputStream(new FileInputStream(filePath));
		try
		{
			if( in.readUnsignedByte() != 0xFF || in.readUnsignedByte() != MARKER_SOI )
			{
				Log.d(TAG, "XMP parse: not a jpeg file");
				return null;
			}

			while( true )
			{
				int prefix = in.readUnsignedByte();
				if( prefix != 0xFF )
					return null;

				int marker = in.readUnsignedByte();
				// fill bytes before a marker
				while( marker == 0xFF )
					marker = in.readUnsignedByte();

				if( marker == MARKER_SOS || marker == MARKER_EOI )
					return null;

				int length = in.readUnsignedShort() - 2;
				if( length < 0 )
					return null;

				byte[] data = new byte[length];
				in.readFully(data);

				if( marker == MARKER_APP1 && length > XMP_HEADER.length() )
				{
					String header = new String(data, 0, XMP_HEADER.length(), "ISO-8859-1");
					if( XMP_HEADER.equals(header) )
						return new String(data, XMP_HEADER.length(), length - XMP_HEADER.length(), "UTF-8");
				}
			}
		}
		catch (EOFException e)
		{
			return null;
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * The property may be written as an attribute (GPano:ProjectionType="...") or as an element
	 * (<GPano:ProjectionType>...</GPano:ProjectionType>); the first one found wins.
	 */
	private static String getProjectionType(String xmp) throws XmlPullParserException, IOException
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xmp));

		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				for (int i = 0; i < xpp.getAttributeCount(); i++)
				{
					if (GOOGLE_PANORAMA_NAMESPACE.equals(xpp.getAttributeNamespace(i)) && PROJECT_TYPE.equals(xpp.getAttributeName(i)))
						return xpp.getAttributeValue(i);
				}

				if (GOOGLE_PANORAMA_NAMESPACE.equals(xpp.getNamespace()) && PROJECT_TYPE.equals(xpp.getName()))
					return xpp.nextText();
			}
			eventType = xpp.next();
		}
		return null;
	}
}
