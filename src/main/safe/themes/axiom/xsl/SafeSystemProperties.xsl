<?xml version="1.0" encoding="UTF-8"?>
<!-- The system settings as a form. Values are Base64 in the XML and decoded with XSLUtils.
     Every field posted is stored as a setting by PAGE=updatesystemparameters, so only the
     settings themselves carry a name. The portlet fills ##SAVE## with a label whose default
     ends in "',", which the script drops. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:utils="xalan://com.lanlaria.safe.utils.xsl.XSLUtils" exclude-result-prefixes="utils">
<xsl:output method="html"/>
<xsl:variable name="u" select="utils:new()"/>
<xsl:template match="/">
<html>
<body>
<form method="post" action="?PAGE=updatesystemparameters">
<table border="1">
<xsl:for-each select="//SAFESYSTEMPROPERTIES">
<xsl:sort select="@NAME"/>
<xsl:variable name="value" select="utils:decode($u, string(VALUE))"/>
<tr>
<td><xsl:value-of select="@NAME"/></td>
<td>
<xsl:choose>
<xsl:when test="@READONLY = 'true' or @EDITABLE = 'false'"><xsl:value-of select="$value"/></xsl:when>
<xsl:when test="SELECTION/ITEM">
<select name="{@NAME}">
<xsl:if test="not(SELECTION/ITEM[utils:decode($u, string(.)) = $value])"><option value="{$value}" selected="selected"><xsl:value-of select="$value"/></option></xsl:if>
<xsl:for-each select="SELECTION/ITEM">
<xsl:variable name="item" select="utils:decode($u, string(.))"/>
<option value="{$item}"><xsl:if test="$item = $value"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if><xsl:value-of select="$item"/></option>
</xsl:for-each>
</select>
</xsl:when>
<xsl:otherwise><input type="text" name="{@NAME}" value="{$value}" size="60"/></xsl:otherwise>
</xsl:choose>
</td>
<td><xsl:value-of select="utils:decode($u, string(DEFAULT))"/></td>
</tr>
</xsl:for-each>
</table>
<input type="submit" id="save"/>
<script type="text/javascript">document.getElementById("save").value = "##SAVE##".replace(/',$/, "");</script>
</form>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
