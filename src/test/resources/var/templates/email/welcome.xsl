<?xml version="1.0"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:param name="part"/>
  <xsl:param name="greeting"/>
  <xsl:template match="/*">
    <xsl:choose>
      <xsl:when test="$part = 'subject'"><xsl:value-of select="concat($greeting, ' ', name)"/></xsl:when>
      <xsl:otherwise><p><xsl:value-of select="concat($greeting, ' ', name, ', ', email)"/></p></xsl:otherwise>
    </xsl:choose>
  </xsl:template>
</xsl:stylesheet>
