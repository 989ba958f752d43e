<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - Logs</title>
<link rel="stylesheet" href="css/kshield.css">
<script src="js/messages_${stms}.js"></script><script src="js/kshield.js"></script></head>
<body>
<div id="menu"><#list appMenu as e><a href="${e.page}">${e.label?html}</a></#list></div>
<h1>Logs</h1>
<div id="msg"></div>
<ul><#list logs as l><li><a href="../private/logs/${l?url('UTF-8')}">${l?html}</a></li></#list></ul>
</body>
</html>
