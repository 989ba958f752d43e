<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - Documentation</title>
<link rel="stylesheet" href="css/kshield.css">
<script src="js/messages_${stms}.js"></script><script src="js/kshield.js"></script></head>
<body>
<div id="menu"><#list appMenu as e><a href="${e.page}">${e.label?html}</a></#list></div>
<h1>Documentation</h1>
<div id="msg"></div>
<h2>HTTP API</h2>
<table>
<tr><td>GET ../api/status</td><td>Server name and version.</td></tr>
<tr><td>GET ../api/userByIP/{ip}?type=json|xml|html|cer</td><td>The user signed in at the IP address (myip: the caller's address). With required API keys add ?key={apiKey} or the KeyShieldSSO-APIKey header.</td></tr>
<tr><td>POST ../api/sendClientMessage</td><td>Sends a message (JSON) to client agents; the API key must allow sending messages.</td></tr>
<tr><td>GET ../api/apicert</td><td>The API CA certificate.</td></tr>
</table>
<h2>Portals</h2>
<ul><li><a href="../user/message.page">Messages</a></li><li><a href="../tokenman/tokenmanager.page">Hardware tokens</a></li><li><a href="../dynamicgroups/dynamicgroups.page">Dynamic groups</a></li></ul>
</body>
</html>
