<!DOCTYPE html>
<html>
<body onload="document.forms[0].submit()">
<form method="post" action="${acsURL?html}">
<input type="hidden" name="SAMLResponse" value="${samlResponse?html}"/>
<#if relayState?has_content><input type="hidden" name="RelayState" value="${relayState?html}"/></#if>
<noscript><input type="submit" value="Continue"/></noscript>
</form>
</body>
</html>
