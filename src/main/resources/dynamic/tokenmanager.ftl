<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - Hardware tokens</title>
<link rel="stylesheet" href="${rootPath}static/css/kshield.css">
<script src="${rootPath}static/js/messages_${stms}.js"></script><script src="${rootPath}static/js/kshield.js"></script><script src="${rootPath}static/js/forms.js"></script></head>
<body>
<h1>Hardware tokens</h1>
<div id="msg"></div>
<form id="f">Find a user: <input id="query" size="30"> <button>Search</button></form>
<div id="found"></div>
<div id="tokens"></div>
<p>Token read at this workstation: <span id="token"></span></p>
<script>
function fail(err) { showMessages('msg', err); }
document.getElementById('f').onsubmit = function(e) {
	e.preventDefault();
	api('GET', 'api/connectors?op=search&simple=true&filter=users&query=' + encodeURIComponent(document.getElementById('query').value)).then(function(r) {
		showMessages('msg', r);
		document.getElementById('found').innerHTML = table(r.users || [], [[function(o) {
			return '<a href="#" data-rdn="' + esc(o.rdn || o.dn) + '" data-n="' + esc(o.displayName || o.name) + '" class="u">' + esc(o.displayName || o.name) + '</a>';
		}, 'Name'], 'dn']);
		Array.prototype.forEach.call(document.querySelectorAll('a.u'), function(a) {
			a.onclick = function() {
				formRoute(document.getElementById('tokens'), 'api/tokenman/' + encodeURIComponent(a.dataset.rdn), a.dataset.n);
				return false;
			};
		});
	}, fail);
};
var session = Math.random().toString(36).substring(2);
function events() {
	api('GET', 'api/events/' + session).then(function(list) {
		(Array.isArray(list) ? list : []).forEach(function(ev) {
			if (ev.event === 'hwtoken') {
				document.getElementById('token').textContent = ev.data;
				var perm = document.getElementById('f_hwtokenPerm');
				if (perm && !perm.disabled) {
					perm.value += (perm.value ? '\n' : '') + ev.data;
				}
			}
		});
		events();
	}, function() { setTimeout(events, 5000); });
}
events();
</script>
</body>
</html>
