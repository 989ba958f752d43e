<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - Authentication failed</title>
<link rel="stylesheet" href="${rootPath}static/css/kshield.css">
<script src="${rootPath}static/js/messages_${stms}.js"></script><script src="${rootPath}static/js/kshield.js"></script></head>
<body>
<h1>Authentication failed</h1>
<p class="msg ERROR">You are not signed in through single sign-on, so the service cannot be opened.</p>
<#if loginDisclaimer?has_content><div style="${(disclaimerStyle!"")?html}">${loginDisclaimer?html}</div></#if>
</body>
</html>
