<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - Message</title>
<link rel="stylesheet" href="css/kshield.css">
<script src="js/messages_${stms}.js"></script><script src="js/kshield.js"></script></head>
<body>
<div id="menu"><#list appMenu as e><a href="${e.page}">${e.label?html}</a></#list></div>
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
<script src="js/message.js"></script>
<script>messageForm('../private/json/connectors', '../private/json/yellowMessage');</script>
<#else>
<p>Messages are not licensed.</p>
</#if>
</body>
</html>
