<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - Embedded LDAP</title>
<link rel="stylesheet" href="css/kshield.css">
<script src="js/messages_${stms}.js"></script><script src="js/kshield.js"></script></head>
<body>
<div id="menu"><#list appMenu as e><a href="${e.page}">${e.label?html}</a></#list></div>
<h1>Embedded LDAP</h1>
<div id="msg"></div>
<div id="list"></div>
<h2 id="utitle">New user</h2>
<form id="uf">
<table>
<tr><th>Name</th><td><input id="u_name"></td></tr>
<tr><th>Surname</th><td><input id="u_sn"></td></tr>
<tr><th>Given name</th><td><input id="u_givenName"></td></tr>
<tr><th>Display name</th><td><input id="u_displayName"></td></tr>
<tr><th>E-mail</th><td><input id="u_mail"></td></tr>
<tr><th>Description</th><td><input id="u_description"></td></tr>
<tr><th>Disabled</th><td><input type="checkbox" id="u_accountDisabled"></td></tr>
<tr><th>Password</th><td><input type="password" id="u_password"></td></tr>
<tr><th>Repeat password</th><td><input type="password" id="u_repeatPassword"></td></tr>
</table>
<button>Save user</button> <button type="button" onclick="editUser(null)">New user</button>
</form>
<h2>New group</h2>
<form id="gf">
<table>
<tr><th>Name</th><td><input id="g_name"></td></tr>
<tr><th>Description</th><td><input id="g_description"></td></tr>
<tr><th>Members (one DN a line)</th><td><textarea id="g_member" rows="3" cols="50"></textarea></td></tr>
</table>
<button>Save group</button>
</form>
<p><button type="button" id="reset">Reset the database</button></p>
<script>
var ds = '../private/json/ds/', editing = null;
var ufields = ['name', 'sn', 'givenName', 'displayName', 'mail', 'description', 'accountDisabled', 'password', 'repeatPassword'];
function show(r) {
	showMessages('msg', r);
	document.getElementById('list').innerHTML = table(r.users || [], ['name', 'objectType', 'displayName', 'dn', [function(o) {
		return (o.objectType === 'group' ? '' : '<a href="#" data-n="' + esc(o.name) + '" onclick="editUser(this.dataset.n); return false;">Edit</a> ')
			+ '<a href="#" data-n="' + esc(o.name) + '" data-t="' + esc(o.objectType) + '" onclick="remove(this.dataset.n, this.dataset.t); return false;">Delete</a>';
	}, '']]);
}
function fail(err) { showMessages('msg', err); }
function load() { api('GET', ds + 'user').then(show, fail); }
function editUser(name) {
	editing = name;
	document.getElementById('utitle').textContent = name ? 'User ' + name : 'New user';
	var fill = function(u) {
		ufields.forEach(function(k) {
			var el = document.getElementById('u_' + k);
			if (el.type === 'checkbox') { el.checked = !!u[k]; } else { el.value = u[k] || ''; }
		});
		document.getElementById('u_name').disabled = !!name;
	};
	if (name) { api('GET', ds + 'user/' + encodeURIComponent(name)).then(fill, fail); } else { fill({}); }
}
function remove(name, type) {
	if (confirm('Delete ' + name + '?')) {
		api('DELETE', ds + (type === 'group' ? 'group/' : 'user/') + encodeURIComponent(name)).then(show, fail);
	}
}
document.getElementById('uf').onsubmit = function(e) {
	e.preventDefault();
	var v = {};
	ufields.forEach(function(k) { var el = document.getElementById('u_' + k); v[k] = el.type === 'checkbox' ? el.checked : el.value; });
	api(editing ? 'PUT' : 'POST', ds + 'user/' + encodeURIComponent(v.name), v).then(function(r) { show(r); editUser(null); }, fail);
};
document.getElementById('gf').onsubmit = function(e) {
	e.preventDefault();
	var v = { name: document.getElementById('g_name').value, description: document.getElementById('g_description').value,
		member: document.getElementById('g_member').value.split('\n').map(function(s) { return s.trim(); }).filter(function(s) { return s; }) };
	api('POST', ds + 'group/' + encodeURIComponent(v.name), v).then(show, fail);
};
document.getElementById('reset').onclick = function() {
	if (confirm('Delete all users and groups?')) { api('DELETE', ds + 'user?action=reset-db').then(show, fail); }
};
load();
</script>
</body>
</html>
