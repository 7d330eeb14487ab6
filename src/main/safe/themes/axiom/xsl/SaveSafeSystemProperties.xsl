<?xml version="1.0" encoding="UTF-8"?>
<!-- Asks whether the settings just applied are to be stored (PAGE=savesystemparameters with SAVE).
     The portlet fills the ##..## labels; the button labels' defaults end in "',", which the
     script drops. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html"/>
<xsl:template match="/">
<html>
<body>
<p>##MAKE PERMANENT##</p>
<form method="get" target="_top">
<input type="hidden" name="PAGE" value="savesystemparameters"/>
<input type="submit" name="SAVE" id="save"/>
<input type="submit" id="nosave"/>
<script type="text/javascript">
document.getElementById("save").value = "##SAVE##".replace(/',$/, "");
document.getElementById("nosave").value = "##DO NOT SAVE##".replace(/',$/, "");
</script>
</form>
</body>
</html>
</xsl:template>
</xsl:stylesheet>
