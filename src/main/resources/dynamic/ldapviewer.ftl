<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - LDAP Viewer</title>
<link rel="stylesheet" href="css/kshield.css">
<script src="js/messages_${stms}.js"></script><script src="js/kshield.js"></script></head>
<body>
<div id="menu"><#list appMenu as e><a href="${e.page}">${e.label?html}</a></#list></div>
<h1>LDAP Viewer</h1>
<div id="msg"></div>
<form id="f">Search: <input id="query" size="30"> <button>Search</button> <button type="button" onclick="list('')">Connectors</button></form>
<div id="path"></div>
<div id="result"></div>
<div id="attrs"></div>
<script>
var base = '../private/json/connectors';
function show(r) {
	showMessages('msg', r);
	var users = r.users || [];
	document.getElementById('result').innerHTML = table(users, [[function(o) {
		return '<a href="#" data-dn="' + esc(o.dn) + '" onclick="list(this.dataset.dn); return false;">' + esc(o.displayName || o.name || o.dn) + '</a>';
	}, 'Name'], 'objectType', 'dn', [function(o) {
		return '<a href="#" data-dn="' + esc(o.dn) + '" onclick="read(this.dataset.dn); return false;">Attributes</a>';
	}, '']]);
}
function list(dn) {
	document.getElementById('path').textContent = dn;
	document.getElementById('attrs').innerHTML = '';
	api('GET', base + (dn ? '/' + encodeURIComponent(dn) : '')).then(show, function(err) { showMessages('msg', err); });
}
function read(dn) {
	api('GET', base + '/' + encodeURIComponent(dn) + '?op=read').then(function(r) {
		showMessages('msg', r);
		var obj = r.obj || {};
		document.getElementById('attrs').innerHTML = '<h2>' + esc(dn) + '</h2>' + table(Object.keys(obj).map(function(k) { return { attribute: k, value: obj[k] }; }), ['attribute', 'value']);
	}, function(err) { showMessages('msg', err); });
}
document.getElementById('f').onsubmit = function(e) {
	e.preventDefault();
	api('GET', base + '?op=search&query=' + encodeURIComponent(document.getElementById('query').value)).then(show, function(err) { showMessages('msg', err); });
};
list('');
</script>
</body>
</html>
