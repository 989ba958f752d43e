<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - Diagnostic Log</title>
<link rel="stylesheet" href="css/kshield.css">
<script src="js/messages_${stms}.js"></script><script src="js/kshield.js"></script></head>
<body>
<div id="menu"><#list appMenu as e><a href="${e.page}">${e.label?html}</a></#list></div>
<h1>Diagnostic Log</h1>
<div id="msg"></div>
<form id="f">Filter: <input id="filter" size="30"> Lines: <input id="size" size="5" value="500"> <button>Show</button>
<a id="dl" href="../private/api/logview?download=true">Download</a> <a href="logs.page">Older logs</a></form>
<div id="result"></div>
<script>
function load() {
	var q = 'filter=' + encodeURIComponent(document.getElementById('filter').value) + '&size=' + encodeURIComponent(document.getElementById('size').value);
	document.getElementById('dl').href = '../private/api/logview?download=true&' + q;
	api('GET', '../private/api/logview?' + q).then(function(r) {
		showMessages('msg', r);
		document.getElementById('result').innerHTML = table(r.data, ['date', 'time', 'level', 'src', 'msg']);
	}, function(err) { showMessages('msg', err); });
}
document.getElementById('f').onsubmit = function(e) { e.preventDefault(); load(); };
load();
</script>
</body>
</html>
