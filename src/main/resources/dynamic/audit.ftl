<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - Audit log</title>
<link rel="stylesheet" href="css/kshield.css">
<script src="js/messages_${stms}.js"></script><script src="js/kshield.js"></script></head>
<body>
<div id="menu"><#list appMenu as e><a href="${e.page}">${e.label?html}</a></#list></div>
<h1>Audit log</h1>
<div id="msg"></div>
<form id="f">Filter: <input id="filter" size="30"> Lines: <input id="size" size="5" value="500"> <button>Show</button></form>
<div id="result"></div>
<script>
function load() {
	var q = 'filter=' + encodeURIComponent(document.getElementById('filter').value) + '&size=' + encodeURIComponent(document.getElementById('size').value);
	api('GET', '../private/api/auditlog?' + q).then(function(r) {
		showMessages('msg', r);
		var rows = r.data || [];
		document.getElementById('result').innerHTML = table(rows, rows.length ? Object.keys(rows[0]) : []);
	}, function(err) { showMessages('msg', err); });
}
document.getElementById('f').onsubmit = function(e) { e.preventDefault(); load(); };
load();
</script>
</body>
</html>
