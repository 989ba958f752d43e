<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - Users</title>
<link rel="stylesheet" href="css/kshield.css">
<script src="js/messages_${stms}.js"></script><script src="js/kshield.js"></script></head>
<body>
<div id="menu"><#list appMenu as e><a href="${e.page}">${e.label?html}</a></#list></div>
<h1>Users</h1>
<div id="msg"></div>
<form id="f">Name or IP address/subnet: <input id="filter" size="30" value="*"> <button>Search</button></form>
<div id="result"></div>
<script>
function load() {
	api('GET', '../private/json/users?filter=' + encodeURIComponent(document.getElementById('filter').value)).then(function(users) {
		showMessages('msg', {});
		document.getElementById('result').innerHTML = users.length + ' users' + table(users, ['ipAddress', ['fdn', 'User'], 'screenName', 'authType',
			[function(u) { return u.authenticatedAt ? esc(new Date(u.authenticatedAt).toLocaleString()) : ''; }, 'Authenticated']<#if yellowMessage>,
			[function(u) { return u.fdn ? '<a href="message.page?to=' + encodeURIComponent(u.fdn) + '">Message</a>' : ''; }, '']</#if>]);
	}, function(err) { showMessages('msg', err); });
}
document.getElementById('f').onsubmit = function(e) { e.preventDefault(); load(); };
load();
</script>
</body>
</html>
