/*
 * Describes a jar file by name, version, author, compatibility text, five flags and an attached
 * exception, and converts that description to and from a small tag-based text form. toString
 * writes the tags and toObject reads them back, using getData to take the text between matching
 * open and close tags. The exception is not part of the text, so it is lost on a round trip.
 */
package com.lanlaria.safe.objects;

public class FileJarInfo
{
	private String name;
	private String version;
	private String author;
	private String compatibilityList;
	private boolean isSigned = false;
	private boolean isActive = false;
	private boolean isUseable = false;
	private boolean isCorrupt = false;
	private boolean isSafe = false;
	private Exception exception;

	public void setVersion(String version) {this.version = version;}
	public void setName(String name) {this.name = name;}
	public void setAuthor(String author) {this.author = author;}
	public void setSigned(boolean isSigned) {this.isSigned = isSigned;}
	public void setActive(boolean isActive) {this.isActive = isActive;}
	public void setUseable(boolean isUseable) {this.isUseable = isUseable;}
	public void setSafe(boolean isSafe) {this.isSafe = isSafe;}
	public void setCorrupt(boolean isCorrupt) {this.isCorrupt = isCorrupt;}
	public void setException(Exception exception) {this.exception = exception;}
	public void setCompatibilityList(String compatibilityList) {this.compatibilityList = compatibilityList;}

	public String getName() {return name;}
	public String getVersion() {return version;}
	public String getAuthor() {return author;}
	public String getCompatibilityList() {return compatibilityList;}
	public boolean isActive() {return isActive;}
	public boolean isUseable() {return isUseable;}
	public boolean isSigned() {return isSigned;}
	public boolean isSafe() {return isSafe;}
	public boolean isCorrupt() {return isCorrupt;}
	public Exception getException() {return exception;}
 
	/**
	 * Flags appear as empty tags only when true; null text fields are written as the word null,
	 * which toObject then reads back as that string.
	 */
	public String toString()
	{
		StringBuffer sbuf = new StringBuffer();

		sbuf.append("<JAR NAME=\"" + getName() + "\">\n");
		sbuf.append("\t<AUTHOR>" + getAuthor() + "</AUTHOR>\n");
		sbuf.append("\t<VERSION>" + getVersion() + "</VERSION>\n");
		sbuf.append("\t<COMPATIBILITY>" + getCompatibilityList() + "</COMPATIBILITY>\n");
		if(isActive()) sbuf.append("\t<ACTIVE/>\n");
		if(isSigned()) sbuf.append("\t<SIGNED/>\n");
		if(isCorrupt()) sbuf.append("\t<CORRUPT/>\n");
		if(isSafe()) sbuf.append("\t<SAFESIGNED/>\n");
		if(isUseable()) sbuf.append("\t<USEABLE/>\n");
		sbuf.append("</JAR>\n");

		return sbuf.toString();
	}

	/**
	 * Returns null unless the text contains the opening JAR tag. The name runs from just after
	 * that tag's 11 characters to the next quote, so <JAR NAME="a.jar"> gives a.jar. Each flag is
	 * true if its empty tag appears anywhere in the text.
	 */
	public static FileJarInfo toObject(String value)
	{
		int start = value.indexOf("<JAR NAME=\"");
		if(start==-1) return null;										//make sure it starts as an object	

		FileJarInfo fji = new FileJarInfo();
		start += "<JAR NAME=\"".length();
		int end = value.indexOf("\"",start);					//set up a variable to be use for start and end of the text

		fji.setName(value.substring(start, end));				//get the name of the object
		fji.setActive(false);
		fji.setSigned(false);
		fji.setSafe(false);
		fji.setCorrupt(false);
		fji.setUseable(false);	

		if(value.indexOf("<ACTIVE/>")>-1) fji.setActive(true);
		if(value.indexOf("<SIGNED/>")>-1) fji.setSigned(true);
		if(value.indexOf("<CORRUPT/>")>-1) fji.setCorrupt(true);
		if(value.indexOf("<SAFESIGNED/>")>-1) fji.setSafe(true);
		if(value.indexOf("<USEABLE/>")>-1) fji.setUseable(true);

		String data = getData("VERSION", value);
		fji.setVersion(data);														//get the version data

		data = getData("AUTHOR", value);
		fji.setAuthor(data);															//get the author data

		data = getData("COMPATIBILITY", value);
		fji.setCompatibilityList(data);											//get the compatiblity data

		return fji;
	}

	/**
	 * Takes the text between the first opening tag and the first closing tag for the key; for
	 * VERSION and <VERSION>1.2</VERSION> the start is 0+9 and the result is 1.2. Returns null when
	 * the closing tag is absent.
	 */
	private static String getData(String key, String data)
	{
		int end = data.indexOf("</" + key + ">");
		int start = data.indexOf("<" + key + ">") + ("<" + key + ">").length();

		if(end > -1)
			return data.substring(start,end);
		else
			return null;
	}
}
