<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - Message</title>
<link rel="stylesheet" href="${rootPath}static/css/kshield.css">
<script src="${rootPath}static/js/messages_${stms}.js"></script><script src="${rootPath}static/js/kshield.js"></script><script src="${rootPath}static/js/message.js"></script></head>
<body>
<h1>Message</h1>
<div id="msg"></div>
<#if yellowMessage>
<form id="f">
<p>Recipients (one user DN a line, * for everyone):<br><textarea id="to" rows="4" cols="60"></textarea></p>
<p>Find a user: <input id="query" size="30"> <button type="button" id="find">Search</button></p><div id="found"></div>
<p>Message:<br><textarea id="body" rows="6" cols="60"></textarea></p>
<p>Valid for <input id="validity" size="4" value="5"> minutes</p>
<button>Send</button>
</form>
<script>messageForm('api/connectors', 'api/sendMessage');</script>
<#else>
<p>Messages are not licensed.</p>
</#if>
</body>
</html>
