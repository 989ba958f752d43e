<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - Statistics</title>
<link rel="stylesheet" href="css/kshield.css">
<script src="js/messages_${stms}.js"></script><script src="js/kshield.js"></script></head>
<body>
<div id="menu"><#list appMenu as e><a href="${e.page}">${e.label?html}</a></#list></div>
<h1>Statistics</h1>
<div id="msg"></div>
<p>Connected agents: ${connectedAgentCount}, authenticated users: ${authAgentCount} (licensed: ${licenseCount}).
Memory: ${memUsed} / ${memTotal} MiB (max ${memMax} MiB).</p>
<div id="stats"></div>
<script>
var keys = ['sso_auth_count', 'sso_conn_count', 'sso_auth_new', 'sso_conn_new', 'sso_api_requests'];
keys.forEach(function(key) {
	var div = document.createElement('div');
	document.getElementById('stats').appendChild(div);
	api('GET', '../private/json/stats/' + key + '/max').then(function(info) {
		var points = info && info.series && info.series.length ? info.series[0].slice(-12) : [];
		div.innerHTML = '<h2>' + esc(key) + '</h2>' + table(points.map(function(p) { return { time: new Date(p[0]).toLocaleString(), max: p[1] }; }), ['time', 'max']);
	}, function(err) { div.innerHTML = '<h2>' + esc(key) + '</h2>'; showMessages(div, err); });
});
</script>
</body>
</html>
