<?xml version="1.0" encoding="UTF-8"?>
<!-- Resource.toXML as the form that PAGE=addresource reads back; the parameter cmd is "add"
     or "update". A group path of "_top" stands for none. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>
<xsl:param name="cmd"/>
<xsl:param name="safeURL"/>
<xsl:template match="/RESOURCE">
<html>
<body>
<form method="get" action="{$safeURL}">
<input type="hidden" name="PAGE" value="addresource"/>
<input type="hidden" name="CMD" value="{$cmd}"/>
<input type="hidden" name="ID" value="{ID/@VALUE}"/>
<input type="hidden" name="PARENT" value="{PARENT/@VALUE}"/>
<table>
<tr><td>Name *</td><td><input type="text" name="NAME" value="{@NAME}"/></td></tr>
<tr><td>Group Path</td><td><input type="text" name="GROUPPATH">
<xsl:if test="GROUPPATH/@VALUE != '_top'"><xsl:attribute name="value"><xsl:value-of select="GROUPPATH/@VALUE"/></xsl:attribute></xsl:if>
</input></td></tr>
<tr><td>Target *</td><td><input type="text" name="TARGET" value="{TARGET/@VALUE}"/></td></tr>
<tr><td>Server Port</td><td><input type="text" name="SERVER" value="{SERVERPORT/@VALUE}"/></td></tr>
<tr><td>Local Port</td><td><input type="text" name="LOCAL" value="{LOCALPORT/@VALUE}"/></td></tr>
<tr><td>Protocol</td><td><select name="PROTOCOL">
<option value="0"><xsl:if test="PROTOCOL/@VALUE = 'TCP'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>TCP</option>
<option value="1"><xsl:if test="PROTOCOL/@VALUE = 'UDP'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>UDP</option>
<option value="2"><xsl:if test="PROTOCOL/@VALUE = 'ICMP'"><xsl:attribute name="selected">selected</xsl:attribute></xsl:if>ICMP</option>
</select></td></tr>
<tr><td>Maximum Connections *</td><td><input type="text" name="MAXCONN" value="{MAXCONNECTIONS/@VALUE}"/></td></tr>
<tr><td>Timeout *</td><td><input type="text" name="TIMEOUT" value="{TIMEOUT/@VALUE}"/></td></tr>
<tr><td>Connect Timeout</td><td><input type="text" name="CONNECT" value="{CONNECTTIMEOUT/@VALUE}"/></td></tr>
<tr><td>Response Timeout</td><td><input type="text" name="RESPONSE" value="{RESPONSETIMEOUT/@VALUE}"/></td></tr>
<tr><td>Connect Retries</td><td><input type="text" name="CRETRY" value="{CONNECTRETIRES/@VALUE}"/></td></tr>
<tr><td>Response Retries</td><td><input type="text" name="RRETRY" value="{RETRIES/@VALUE}"/></td></tr>
<tr><td>Process Level</td><td><input type="text" name="PROCESSLEVEL" value="{PROCESSLEVEL/@VALUE}"/></td></tr>
<tr><td>Process ID</td><td><input type="text" name="PROCESSID" value="{PROCESSID/@VALUE}"/></td></tr>
<tr><td>Pauseable</td><td><input type="checkbox" name="PAUSEABLE" value="1">
<xsl:if test="PAUSEABLE/@VALUE = 'true'"><xsl:attribute name="checked">checked</xsl:attribute></xsl:if>
</input></td></tr>
</table>
* ##MANDATORY_FIELDS##<br/>
<input type="submit" value="##SUBMIT##"/><input type="reset" value="##RESET##"/>
</form>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
