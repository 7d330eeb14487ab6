<?xml version="1.0" encoding="UTF-8"?>
<!-- <SAFE STATUS="DEL|ADD|UPDATE" PATH="guid" RELOAD="top|local"/>: says what was done and
     refreshes the resource tree in the sibling frame rinfo, only the group node of PATH when it
     is shown there and RELOAD is local. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>
<xsl:template match="/SAFE">
<html>
<body>
<p>
<xsl:choose>
<xsl:when test="@STATUS = 'DEL'">##RESOURCES_DELETED##</xsl:when>
<xsl:when test="@STATUS = 'ADD'">##RESOURCES_ADDED##</xsl:when>
<xsl:otherwise>##RESOURCES_UPDATED##</xsl:otherwise>
</xsl:choose>
</p>
<p id="err" style="display:none">##RESET_ERROR##</p>
<input type="hidden" id="path" value="{@PATH}"/>
<input type="hidden" id="reload" value="{@RELOAD}"/>
<script type="text/javascript">
try
{
	// PATH is "group:name"; the group's own node has the guid "group:last segment of group"
	var tree = parent.frames["rinfo"], group = document.getElementById("path").value.split(":")[0];
	var path = group + ":" + group.substring(group.lastIndexOf("/") + 1);
	if (document.getElementById("reload").value == "local" &amp;&amp; tree.document.getElementById("D" + path))
		tree.DelayLoadNode(path, "-1", true);
	else
		tree.location.reload();
}
catch (e)
{
	document.getElementById("err").style.display = "block";
}
</script>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
