<?xml version="1.0" encoding="UTF-8"?>
<!-- SystemManager.getSystemClassVersions: <SAFE><SAFESTATS><ITEM NAME><JAR NAME><VERSION/>
     <AUTHOR/><PATH/></JAR></ITEM>... The header labels are filled in by the portlet; the
     version label is the marker 6.3.0.3 that it replaces. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>
<xsl:template match="/">
<html>
<body>
<table border="1">
<tr><th>##CLASS_LIBRARY_NAME##</th><th>6.3.0.3</th><th>##AUTHOR##</th><th>##JAR_OR_PATH##</th></tr>
<xsl:for-each select="//JAR">
<tr>
<td><xsl:value-of select="@NAME"/></td>
<td><xsl:value-of select="VERSION"/></td>
<td><xsl:value-of select="AUTHOR"/></td>
<td><xsl:value-of select="PATH"/></td>
</tr>
</xsl:for-each>
</table>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
