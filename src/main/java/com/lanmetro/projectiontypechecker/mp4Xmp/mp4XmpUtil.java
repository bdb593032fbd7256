/*
 * Reads a spherical-video projection type from XMP stored in uuid user boxes inside an MP4's
 * tracks. extractXmpMeta opens the file with the ISO box parser and walks movie, track and user
 * boxes. It pull-parses each uuid box's bytes as XML and collects an XmpNode for each closing
 * element in the spherical namespace. getSphericalType then looks up ProjectionType through
 * getXmpMetaString and maps its value to a SPHERICAL_TYPE constant. Any failure is printed and
 * ends as SPHERICAL_TYPE_NONE.
 */
package com.lanmetro.projectiontypechecker.mp4Xmp;

import android.util.Log;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.UserBox;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class mp4XmpUtil
{
	private static final String TAG = "mp4XmpUtil";
	private static final String USER_BOX_TYPE_NAME = "uuid";
	/**
	 * Only elements in this namespace become XmpNode entries; elements in any other namespace are
	 * skipped.
	 */
	private static final String GOOGLE_SPHERICAL_NAMESPACE = "http://ns.google.com/videos/1.0/spherical/";

	private static final String PROJECT_TYPE = "ProjectionType";
	private static final String SPHERICAL_EQUIRECTANGULAR = "equirectangular";
	private static final String SPHERICAL_CYLINDRICAL = "cylindrical";

	public final static int SPHERICAL_TYPE_NONE          = 0;
	public final static int SPHERICAL_TYPE_EQUIRECTANGULAR   = 1;
	public final static int SPHERICAL_TYPE_CYLINDRICAL = 2;

	/**
	 * The ProjectionType value is compared case-insensitively, so "Equirectangular" gives 1. Any
	 * other value, no XMP, an exception, or an OutOfMemoryError gives SPHERICAL_TYPE_NONE.
	 */
	public static int getSphericalType(String filePath)
	{
		try
		{
			XmpMeta xmpMeta = extractXmpMeta(filePath);
			if( xmpMeta == null )
				return SPHERICAL_TYPE_NONE;

			String sType = getXmpMetaString(xmpMeta, PROJECT_TYPE);
			if( sType != null && sType.length() > 0 )
			{
				if( sType.toLowerCase().equals(SPHERICAL_EQUIRECTANGULAR) )
					return SPHERICAL_TYPE_EQUIRECTANGULAR;
				else if( sType.toLowerCase().equals(SPHERICAL_CYLINDRICAL) )
					return SPHERICAL_TYPE_CYLINDRICAL;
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

		return SPHERICAL_TYPE_NONE;
	}

	/**
	 * Returns null for a path not ending in .mp4 (case-insensitive), for a file that cannot be
	 * opened, and when no spherical-namespace element was found.
	 */
	public static XmpMeta extractXmpMeta(String filePath)
	{
		if(filePath.toLowerCase().endsWith(".mp4") == false)
		{
			Log.d(TAG, "XMP parse: only mp4 file is supported");
			return null;
		}

		IsoFile isoFile = null;
		try
		{
			isoFile = new IsoFile(filePath);
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		if(isoFile == null)
			return null;

		XmpMeta xmpMeta = new XmpMeta();

		try
		{
		// Only user boxes that sit directly under a track box are searched, and null entries at
		// each level are skipped.
		List<MovieBox> movieBoxList = isoFile.getBoxes(MovieBox.class);
		if(movieBoxList!=null && movieBoxList.size() > 0)
		{
			for (MovieBox movieBox : movieBoxList)
			{
				if (movieBox == null)
					continue;

				List<TrackBox> trackBoxList = movieBox.getBoxes(TrackBox.class);
				if (trackBoxList != null && trackBoxList.size() > 0)
				{
					for (TrackBox trackBox : trackBoxList)
					{
						if (trackBox == null)
							continue;

						List<UserBox> userBoxList = trackBox.getBoxes(UserBox.class);
						if (userBoxList != null && userBoxList.size() > 0)
						{
							for (UserBox userBox : userBoxList)
							{
								if (userBox != null && USER_BOX_TYPE_NAME.equals(userBox.getType()) )
								{
									try
                                    {
                                        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                                        factory.setNamespaceAware(true);
                                        XmlPullParser xpp = factory.newPullParser();

                                        // The box bytes are decoded with the platform default
                                        // charset before parsing.
                                        xpp.setInput(new StringReader(new String(userBox.getData())));
                                        int eventType = xpp.getEventType();

                                        XmpNode xmpNode = null;
                                        // Each TEXT event creates a pending node if there is none
                                        // and overwrites its value. A closing tag in the spherical
                                        // namespace stores its name and prefix and commits the
                                        // node. For example, prefix:ProjectionType containing
                                        // "equirectangular" yields key ProjectionType with value
                                        // "equirectangular". A closing tag in any other namespace
                                        // leaves the node pending, so the next text overwrites its
                                        // value.
                                        while (eventType != XmlPullParser.END_DOCUMENT) {
                                            switch (eventType) {
                                                case XmlPullParser.START_DOCUMENT:
                                                    break;
                                                case XmlPullParser.START_TAG:
                                                    Log.d(TAG, "tag name: " + xpp.getName());
                                                    break;
                                                case XmlPullParser.END_TAG:
                                                    if (xmpNode != null) {
                                                        xmpNode.mSchemaNS = xpp.getNamespace();
                                                        if (GOOGLE_SPHERICAL_NAMESPACE.equals(xmpNode.mSchemaNS)) {
                                                            // Scans the namespace declarations in scope at the
                                                            // current depth; if several declarations match the
                                                            // namespace, the prefix of the last one is kept.
                                                            for (int i = 0; i < xpp.getNamespaceCount(xpp.getDepth()); i++)
                                                            {
                                                                if (GOOGLE_SPHERICAL_NAMESPACE.equals(xpp.getNamespaceUri(i)))
                                                                    xmpNode.mPropName = xpp.getNamespacePrefix(i);
                                                            }

                                                            xmpNode.mKeyName = xpp.getName();
                                                            xmpMeta.addXmpMeta(xmpNode);
                                                            xmpNode = null;
                                                        }
                                                    }
                                                    break;
                                                case XmlPullParser.TEXT:
                                                    if (xmpNode == null)
                                                        xmpNode = new XmpNode();

                                                    if (xmpNode != null)
                                                        xmpNode.mValue = xpp.getText();
                                                    break;
                                            }

                                            eventType = xpp.next();
                                        }
                                    }
                                    catch (XmlPullParserException ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                    catch (IOException e)
                                    {
                                        e.printStackTrace();
                                    }
								}
							}
						}
					}
				}
			}
		}

		}
		finally
		{
		// The file is closed here once the box lists are read or reading fails.
		try
		{
			isoFile.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		}

		// An empty result becomes null, so callers only need a null check.
		return xmpMeta.getXmpNodeCount()<=0 ? null : xmpMeta;
	}

	/**
	 * Returns the value of the first node whose key matches sKeyName, ignoring case. A null or
	 * empty key, no nodes, or reaching a null node all give null.
	 */
	private static String getXmpMetaString( XmpMeta xmpMeta, String sKeyName )
	{
		if(xmpMeta != null && xmpMeta.getXmpNodeCount() > 0 && sKeyName != null && sKeyName.length() > 0)
		{
			int nXmpNodeCount = xmpMeta.getXmpNodeCount();

			for(int i=0; i<xmpMeta.getXmpNodeCount(); i++)
			{
				XmpNode xmpNode = xmpMeta.getXmpNode(i);
				if( xmpNode == null )
					return null;

				if( sKeyName.equalsIgnoreCase(xmpNode.mKeyName) )
					return xmpNode.mValue;
			}
		}

		return null;
	}
}
