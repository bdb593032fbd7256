package com.lanmetro.projectiontypechecker.mp4Xmp;

/**
 * One XMP property read by mp4XmpUtil: for <GSpherical:ProjectionType>equirectangular</...>
 * mSchemaNS is the spherical namespace, mPropName the prefix "GSpherical", mKeyName
 * "ProjectionType" and mValue "equirectangular".
 */
public class XmpNode
{
	public String mSchemaNS = null;
	public String mPropName = null;
	public String mKeyName = null;
	public String mValue = null;
}
