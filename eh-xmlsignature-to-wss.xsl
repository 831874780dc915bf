<?xml version="1.0" encoding="UTF-8"?>
<!-- Moves the ds:Signature that the signer appended to the envelope into a wsse:Security header for
     the GBZ actor; the certificate in its KeyInfo becomes a BinarySecurityToken that KeyInfo
     refers to. Everything else is copied unchanged. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:soap="http://schemas.xmlsoap.org/soap/envelope/"
                xmlns:ds="http://www.w3.org/2000/09/xmldsig#"
                xmlns:wsse="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd"
                xmlns:wsu="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd"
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
            <wsse:Security soap:actor="http://www.aortarelease.nl/actor/gbx">
                <wsse:BinarySecurityToken wsu:Id="signing-cert"
                        ValueType="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3"
                        EncodingType="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary">
                    <xsl:value-of select="/*/ds:Signature/ds:KeyInfo/ds:X509Data/ds:X509Certificate"/>
                </wsse:BinarySecurityToken>
                <xsl:apply-templates select="/*/ds:Signature" mode="move"/>
            </wsse:Security>
            <xsl:apply-templates select="node()"/>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="ds:KeyInfo/ds:X509Data">
        <wsse:SecurityTokenReference>
            <wsse:Reference URI="#signing-cert" ValueType="http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3"/>
        </wsse:SecurityTokenReference>
    </xsl:template>
</xsl:stylesheet>
