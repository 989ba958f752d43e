<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - Certificates</title>
<link rel="stylesheet" href="css/kshield.css">
<script src="js/messages_${stms}.js"></script><script src="js/kshield.js"></script></head>
<body>
<div id="menu"><#list appMenu as e><a href="${e.page}">${e.label?html}</a></#list></div>
<h1>Certificates</h1>
<div id="msg"></div>
<div id="stores"></div>
<div id="detail"></div>
<script src="js/forms.js"></script><script src="js/ca.js"></script>
</body>
</html>
