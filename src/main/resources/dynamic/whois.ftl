<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - Who is</title>
<link rel="stylesheet" href="css/kshield.css">
<script src="js/messages_${stms}.js"></script><script src="js/kshield.js"></script></head>
<body>
<div id="menu"><#list appMenu as e><a href="${e.page}">${e.label?html}</a></#list></div>
<h1>Who is</h1>
<div id="msg"></div>
<form id="f">IP address: <input id="ip" size="20"> <button>Look up</button></form>
<div id="result"></div>
<script>
document.getElementById('f').onsubmit = function(e) {
	e.preventDefault();
	api('GET', '../private/json/userByIP/' + encodeURIComponent(document.getElementById('ip').value.trim())).then(function(u) {
		showMessages('msg', {});
		document.getElementById('result').innerHTML = table(Object.keys(u).map(function(k) { return { key: k, value: u[k] }; }), ['key', 'value']);
	}, function(err) { showMessages('msg', err); });
};
</script>
</body>
</html>
