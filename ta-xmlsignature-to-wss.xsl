<?xml version="1.0" encoding="UTF-8"?>
<!-- Moves the ds:Signature that the signer appended to the envelope into a wsse:Security header;
     KeyInfo gets a SecurityTokenReference around its X509Data. Everything else is copied unchanged. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"
                xmlns:ds="http://www.w3.org/2000/09/xmldsig#"
                xmlns:wsse="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"
                exclude-result-prefixes="ds">
    <xsl:template match="@*|node()">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>

    <xsl:template match="/*/ds:Signature"/>

    <xsl:template match="ds:Signature" mode="move">
        <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
    </xsl:template>

    <xsl:template match="soap:Header">
        <xsl:copy>
            <xsl:apply-templates select="@*"/>
            <wsse:Security>
                <xsl:apply-templates select="/*/ds:Signature" mode="move"/>
            </wsse:Security>
            <xsl:apply-templates select="node()"/>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="ds:KeyInfo/ds:X509Data">
        <wsse:SecurityTokenReference><xsl:copy-of select="."/></wsse:SecurityTokenReference>
    </xsl:template>
</xsl:stylesheet>
