<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - Dynamic groups</title>
<link rel="stylesheet" href="${rootPath}static/css/kshield.css">
<script src="${rootPath}static/js/messages_${stms}.js"></script><script src="${rootPath}static/js/kshield.js"></script><script src="${rootPath}static/js/forms.js"></script></head>
<body>
<h1>Dynamic groups</h1>
<div id="msg"></div>
<div id="groups"></div>
<div id="assign"></div>
<script>
function load() {
	api('GET', 'api/dynamicgroups').then(function(r) {
		showMessages('msg', r);
		var names = {};
		Object.values(r.dynamicGroups || {}).forEach(function(d) { names[d.id] = d.displayName || d.id; });
		document.getElementById('groups').innerHTML = table(r.groups || [], [[function(a) {
			return '<a href="#" data-rdn="' + esc(a.userGroup.rdn) + '" data-n="' + esc(a.userGroup.name) + '" class="g">' + esc(a.userGroup.displayName || a.userGroup.name) + '</a>';
		}, 'Group'], [function(a) { return esc(a.dynamicGroupId ? names[a.dynamicGroupId] || a.dynamicGroupId : ''); }, 'Dynamic group']]);
		Array.prototype.forEach.call(document.querySelectorAll('a.g'), function(a) {
			a.onclick = function() {
				formRoute(document.getElementById('assign'), 'api/dynamicgroup/' + encodeURIComponent(a.dataset.rdn), a.dataset.n, load);
				return false;
			};
		});
	}, function(err) { showMessages('msg', err); });
}
load();
</script>
</body>
</html>
