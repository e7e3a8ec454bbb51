/*
 * Finds the version of the running code as major, minor, update and build numbers plus a build
 * date, and compares versions. The no-argument getRevision reads these from the manifest of the
 * jar that holds this class. If the manifest's title or description does not match, or any step
 * throws, it falls back to the "/revision" classpath resource, which getRevision(String) reads and
 * parse splits. Any field that cannot be parsed stays 0. When nothing can be read at all, the
 * result is getUnknown, with every field 0.
 */
package com.braterio.logfaces.server.util;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

public class Revision implements Comparable<Revision> {
	private int major;
	private int minor;
	private int update;
	private int build;
	/**
	 * Build date as epoch milliseconds; 0 when no date could be parsed.
	 */
	private long date;
	
	public static final String DELIM = ".";
	/**
	 * Day, month and two-digit year pattern, shared by parse for the fifth stamp field and by
	 * toFullString.
	 */
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy");
	
	private Revision(int major, int minor, int update, int build, long date) {
		this.major = major;
		this.minor = minor;
		this.update = update;
		this.build = build;
		this.date = date;
	}
	
	public static Revision getRevision() {
		JarFile jarFile = null;
		Attributes attrributes = null;
		
		try {
			// The location is where this class was loaded from. If it is not a jar that can be
			// opened, the JarFile constructor throws and the catch below falls back to the
			// resource.
			URL url = Revision.class.getProtectionDomain().getCodeSource().getLocation();
			
			jarFile = new JarFile(new File(url.toURI()));
			attrributes = jarFile.getManifest().getMainAttributes();
		
			// A missing attribute makes getValue return null, so equals throws a
			// NullPointerException; the catch treats that the same as a mismatch.
			if (attrributes.getValue("Implementation-Title").equals("lfs") == false)
				return getRevision("/revision");
			if (attrributes.getValue("Description").contains("logFaces") == false)
				return getRevision("/revision");
		}
		catch (Exception e) {
			return getRevision("/revision");
		}
		finally {
			// The close sits in its own try because jarFile is still null when the URL or JarFile
			// step threw.
			try {
				jarFile.close();
			}
			catch (Exception e) {
			}
		}
		
		String version = attrributes.getValue("Implementation-Version");
		
		// A matching jar with no Implementation-Version gives the all-zero revision, not the
		// resource fallback.
		if (version == null || version.isBlank())
			return getUnknown();
		
		int major, minor, update, build;
		long date;
		
		major = minor = update = build = 0;
		date = 0;
		
		// The dot is escaped because split takes a regex. Here only major, minor and update come
		// from the version; build comes from Build-Number.
		String [] split = version.split("\\" + Revision.DELIM);
		
		// Each field is parsed on its own, so a short or bad part leaves just that field at 0. For
		// example, "5.1" gives 5, 1, 0.
		try {major = Integer.parseInt(split[0]);} catch (Exception ex) {};
		try {minor = Integer.parseInt(split[1]);} catch (Exception ex) {};
		try {update = Integer.parseInt(split[2]);} catch (Exception ex) {};
		try {build = Integer.parseInt(attrributes.getValue("Build-Number"));} catch (Exception ex) {};
		try {
			// The trailing 'Z' marks UTC.
			SimpleDateFormat dtf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			dtf.setTimeZone(TimeZone.getTimeZone("UTC"));
			date = dtf.parse(attrributes.getValue("Built-Date")).getTime();
		}
		catch (Exception ex) {
		}
		
		return new Revision(major, minor, update, build, date);
	}
	
	/**
	 * Reads the whole resource character by character with the default charset. A missing resource
	 * yields a null stream; the reader constructor then throws, and the result is getUnknown.
	 */
	public static Revision getRevision(String from) {
		try {
			InputStream is = Revision.class.getResourceAsStream(from);
			
			Reader reader = new InputStreamReader(is);
			StringWriter writer = new StringWriter();
			int ch;
			
			while ((ch = reader.read()) >= 0) {
				writer.write(ch);
			}
			
			reader.close();
			writer.close();
			
			return parse(writer.toString());
		}
		catch (Exception ex) {
			return getUnknown();
		}
	}
	
	public static Revision getUnknown() {
		return new Revision(0, 0, 0, 0, 0);
	}
	
	public static Revision parse(String stamp) {
		try {
			if (stamp == null)
				throw new Exception("unvalid revision stamp (null)");
			
			String [] split = stamp.split("\\" + Revision.DELIM);
			int major, minor, update, build;
			long date;
			
			major = minor = update = build = 0;
			date = 0;
			
			try {major = Integer.parseInt(split[0]);} catch (Exception ex) {};
			try {minor = Integer.parseInt(split[1]);} catch (Exception ex) {};
			try {update = Integer.parseInt(split[2]);} catch (Exception ex) {};
			try {build = Integer.parseInt(split[3]);} catch (Exception ex) {};
			
			// Parsed with the shared dateFormat in the default time zone, unlike the manifest
			// date, which is read as UTC.
			try {date = Revision.dateFormat.parse(split[4]).getTime();} catch (Exception ex) {};
			
			return new Revision(major, minor, update, build, date);
		}
		catch (Exception ex) {
			return getUnknown();
		}
	}
	
	synchronized public int getMajor() {
		return major;
	}
	
	synchronized public int getMinor() {
		return minor;
	}
	
	synchronized public int getRelease() {
		return update;
	}
	
	synchronized public int getBuild() {
		return build;
	}
	
	@Override
	public int compareTo(Revision other) {
		if (major > other.major)
			return 1;
		if (minor > other.minor && major == other.major)
			return 1;
		if (update > other.update && minor == other.minor && major == other.major)
			return 1;
		if (build > other.build && update == other.update && minor == other.minor && major == other.major)
			return 1;
		if (build == other.build && major == other.major && minor == other.minor && update == other.update)
			return 0;
		
		return -1;
	}
	
	/**
	 * Leaves out the date; toFullString appends it in dateFormat.
	 */
	public String toString() {
		return major + DELIM + minor + DELIM + update + DELIM + build;
	}
	
	public String toShortString() {
		return major + DELIM + minor + DELIM + update;
	}
	
	public String toFullString() {
		return toString() + DELIM + dateFormat.format(new Date(date));
	}
	
	public long getDate() {
		return date;
	}
	
	public String getDateString() {
		return Utils.timeStamp(date, "dd MMM YYYY");
	}
}
