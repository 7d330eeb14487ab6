<?xml version="1.0" encoding="UTF-8"?>
<!-- The class channel's STATUS reply: <SAFE><SAFESTATS><ITEM NAME="BYTES_SENT">n</ITEM>...
     with the items BYTES_SENT, BYTES_COMPRESSED, JARS_LOADED and FILES_REQUESTED; a list
     item holds ELEMENT children. The ##..## labels are filled in by the portlet. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>
<xsl:template match="/">
<html>
<body>
<table border="1">
<tr><td>##BYTES_SENT##</td><td><xsl:apply-templates select="//ITEM[@NAME = 'BYTES_SENT']"/></td></tr>
<tr><td>##BYTES_COMPRESSED##</td><td><xsl:apply-templates select="//ITEM[@NAME = 'BYTES_COMPRESSED']"/></td></tr>
<tr><td>##JARS_LOADED##</td><td><xsl:apply-templates select="//ITEM[@NAME = 'JARS_LOADED']"/></td></tr>
<tr><td>##FILES_REQUESTED##</td><td><xsl:apply-templates select="//ITEM[@NAME = 'FILES_REQUESTED']"/></td></tr>
</table>
</body>
</html>
</xsl:template>
<xsl:template match="ELEMENT"><xsl:value-of select="."/><br/></xsl:template>
</xsl:stylesheet>
