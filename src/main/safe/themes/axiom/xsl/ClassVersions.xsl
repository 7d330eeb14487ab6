<?xml version="1.0" encoding="UTF-8"?>
<!-- The class channel's VERSIONS reply: one JAR element per jar, as FileJarInfo writes it
     (<JAR NAME><AUTHOR/><VERSION/><COMPATIBILITY/> and the flags <SIGNED/>, <SAFESIGNED/>,
     <USEABLE/>, <LICENSABLE/> when true), anywhere in the document. The header labels are
     filled in by the portlet; the version label is the marker 6.3.0.3 that it replaces. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>
<xsl:template match="/">
<html>
<body>
<table border="1">
<tr><th>##JAR_OR_PATH##</th><th>##AUTHOR##</th><th>6.3.0.3</th><th>##SIGNED##</th><th>##SAFE_SIGNED##</th><th>##USEABLE##</th><th>##LICENSABLE##</th></tr>
<xsl:for-each select="//JAR">
<tr>
<td><xsl:value-of select="@NAME"/></td>
<td><xsl:value-of select="AUTHOR"/></td>
<td><xsl:value-of select="VERSION"/></td>
<td><xsl:value-of select="boolean(SIGNED)"/></td>
<td><xsl:value-of select="boolean(SAFESIGNED)"/></td>
<td><xsl:value-of select="boolean(USEABLE)"/></td>
<td><xsl:value-of select="boolean(LICENSABLE)"/></td>
</tr>
</xsl:for-each>
</table>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
