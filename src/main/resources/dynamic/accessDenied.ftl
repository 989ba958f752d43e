<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - Access denied</title>
<link rel="stylesheet" href="${rootPath}static/css/kshield.css"></head>
<body>
<h1>Access denied</h1>
<p class="msg ERROR">You are not signed in through single sign-on as a user allowed to open this page.</p>
</body>
</html>
