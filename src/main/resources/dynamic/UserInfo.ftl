<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${(screenName!FDN!ipAddress)?html}</title></head>
<body>
<table>
<tr><th>IP address</th><td>${(ipAddress!"")?html}</td></tr>
<tr><th>User</th><td>${(FDN!"")?html}</td></tr>
<tr><th>Name</th><td>${(screenName!"")?html}</td></tr>
<tr><th>Login name</th><td>${(loginName!"")?html}</td></tr>
<tr><th>Connector</th><td>${(connectorID!"")?html}</td></tr>
<tr><th>Authentication</th><td>${(authType!"")?html} ${(authMethod!"")?html}</td></tr>
<#if authenticatedAt gt 0><tr><th>Authenticated at</th><td>${authenticatedAt?number_to_datetime}</td></tr></#if>
</table>
</body>
</html>
