<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - Error</title>
<link rel="stylesheet" href="${rootPath}static/css/kshield.css">
<script src="${rootPath}static/js/messages_${stms}.js"></script><script src="${rootPath}static/js/kshield.js"></script></head>
<body>
<h1>Error</h1>
<p class="msg ERROR" id="err">${errorMessage?html}</p>
<p><a href="${appPath}/">${appname}</a></p>
<script>document.getElementById('err').textContent = t(document.getElementById('err').textContent);</script>
</body>
</html>
