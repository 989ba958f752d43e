<?xml version="1.0" encoding="UTF-8"?>
<samlp:Response xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion" ID="${responseId}" Version="2.0" IssueInstant="${issueInstant}" Destination="${destination?xml}"<#if inResponseTo??> InResponseTo="${inResponseTo?xml}"</#if>>
<saml:Issuer>${issuer?xml}</saml:Issuer>
<samlp:Status>
<samlp:StatusCode Value="urn:oasis:names:tc:SAML:2.0:status:Responder"><samlp:StatusCode Value="urn:oasis:names:tc:SAML:2.0:status:AuthnFailed"/></samlp:StatusCode>
<#if statusMessage??><samlp:StatusMessage>${statusMessage?xml}</samlp:StatusMessage></#if>
</samlp:Status>
</samlp:Response>
