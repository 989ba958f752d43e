<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - Login</title>
<link rel="stylesheet" href="${rootPath}static/css/kshield.css">
<script src="${rootPath}static/js/messages_${stms}.js"></script><script src="${rootPath}static/js/kshield.js"></script></head>
<body>
<h1>Login</h1>
<#if errorMessage??><p class="msg ERROR" id="err">${errorMessage?html}</p>
<script>document.getElementById('err').textContent = t(document.getElementById('err').textContent);</script></#if>
<#if loginDisclaimer?has_content><div style="${(disclaimerStyle!"")?html}">${loginDisclaimer?html}</div></#if>
<form method="post" action="${rootPath}oidc/login">
<table>
<tr><th>Directory</th><td><select name="connectorId"><#list connectors as c><option value="${c.ID?html}"<#if c.ID == (connectorId!"")> selected</#if>>${c.name?html}</option></#list></select></td></tr>
<tr><th>${(usernameLabel!"Username")?html}</th><td><input name="username" value="${(username!"")?html}"></td></tr>
<tr><th>${(passwordLabel!"Password")?html}</th><td><input type="password" name="password"></td></tr>
</table>
<input type="hidden" name="requestParameters" value="${requestParameters?html}">
<button>Log in</button>
</form>
</body>
</html>
