<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - Start</title>
<link rel="stylesheet" href="css/kshield.css">
<script src="js/messages_${stms}.js"></script><script src="js/kshield.js"></script></head>
<body>
<div id="menu"><#list appMenu as e><a href="${e.page}">${e.label?html}</a></#list></div>
<h1>Start</h1>
<div id="msg"></div>
<#if restartReason?has_content><p class="msg ERROR">${restartReason}</p></#if>
<#list adminNotifications as n><p class="msg WARNING">${n}</p></#list>
<p>${appname} ${appversion} is running and no authentication method is configured yet.</p>
<p>Open the <a href="config.page">configuration</a>, add a directory connector and a client interface, then apply the configuration.</p>
</body>
</html>
