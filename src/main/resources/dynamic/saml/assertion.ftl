<?xml version="1.0" encoding="UTF-8"?>
<samlp:Response xmlns:samlp="urn:oasis:names:tc:SAML:2.0:protocol" xmlns:saml="urn:oasis:names:tc:SAML:2.0:assertion" ID="${responseId}" Version="2.0" IssueInstant="${issueInstant}" Destination="${destination?xml}"<#if inResponseTo??> InResponseTo="${inResponseTo?xml}"</#if>>
<saml:Issuer>${issuer?xml}</saml:Issuer>
<samlp:Status><samlp:StatusCode Value="urn:oasis:names:tc:SAML:2.0:status:Success"/></samlp:Status>
<saml:Assertion xmlns:xs="http://www.w3.org/2001/XMLSchema" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" ID="${assertionId}" Version="2.0" IssueInstant="${issueInstant}">
<saml:Issuer>${issuer?xml}</saml:Issuer>
<saml:Subject>
<saml:NameID Format="${nameIdFormat}">${nameId?xml}</saml:NameID>
<saml:SubjectConfirmation Method="urn:oasis:names:tc:SAML:2.0:cm:bearer">
<saml:SubjectConfirmationData NotOnOrAfter="${notOnOrAfter}" Recipient="${destination?xml}"<#if inResponseTo??> InResponseTo="${inResponseTo?xml}"</#if>/>
</saml:SubjectConfirmation>
</saml:Subject>
<saml:Conditions NotBefore="${notBefore}" NotOnOrAfter="${notOnOrAfter}">
<saml:AudienceRestriction><saml:Audience>${audience?xml}</saml:Audience></saml:AudienceRestriction>
</saml:Conditions>
<saml:AuthnStatement AuthnInstant="${issueInstant}">
<saml:AuthnContext><saml:AuthnContextClassRef>${authnContext}</saml:AuthnContextClassRef></saml:AuthnContext>
</saml:AuthnStatement>
<#if attributes?has_content>
<saml:AttributeStatement>
<#list attributes as a>
<saml:Attribute Name="${a.name?xml}" NameFormat="${a.nameFormat}">
<#list a.values as v><saml:AttributeValue xsi:type="${a.type}">${v?xml}</saml:AttributeValue></#list>
</saml:Attribute>
</#list>
</saml:AttributeStatement>
</#if>
</saml:Assertion>
</samlp:Response>
