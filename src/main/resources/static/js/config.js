/*
 * The configuration editor of config.page and editconfig.page: the sections (SECTIONS, written by
 * the page), the form of the chosen one from private/json/config/{section}/form with its values,
 * and the calls that save, check, remove and apply.
 */
function configEditor(canRestart) {
	var base = '../private/json/';
	var current = null, form = null;

	function fail(err) { showMessages('msg', err); }

	var html = '<ul>';
	SECTIONS.filter(function(s) { return !s.template && !s.srcTemplate; }).forEach(function(s) {
		html += '<li><a href="#" data-id="' + esc(s.id) + '">' + esc(t(s.title) || s.id) + '</a></li>';
	});
	SECTIONS.filter(function(s) { return s.template; }).forEach(function(tpl) {
		html += '<li>' + esc(t(tpl.title) || tpl.id) + ': ';
		SECTIONS.filter(function(s) { return s.srcTemplate === tpl.id; }).forEach(function(s) {
			html += '<a href="#" data-id="' + esc(s.id) + '">' + esc(s.instanceId) + '</a> ';
		});
		html += '<a href="#" data-id="' + esc(tpl.id) + '">[new]</a></li>';
	});
	document.getElementById('sections').innerHTML = html + '</ul>';
	Array.prototype.forEach.call(document.querySelectorAll('#sections a'), function(a) {
		a.onclick = function() { load(a.dataset.id); return false; };
	});

	function load(id) {
		Promise.all([api('GET', base + 'config/' + encodeURIComponent(id) + '/form'), api('GET', base + 'config/' + encodeURIComponent(id))]).then(function(r) {
			current = r[0];
			showMessages('msg', {});
			form = renderForm(document.getElementById('form'), current, r[1], function(key) {
				return base + 'config/' + encodeURIComponent(current.srcTemplate ? current.id : current.id + '_new') + '/' + encodeURIComponent(key);
			});
			if (current.template) {
				document.getElementById('form').insertAdjacentHTML('afterbegin', '<p>Instance ID: <input id="newInstanceId"></p>');
			}
			document.getElementById('buttons').style.display = '';
			document.getElementById('delete').style.display = current.srcTemplate ? '' : 'none';
		}, fail);
	}

	function post(test) {
		var values = form.values();
		if (current.template) {
			values[current.instanceIDKey] = document.getElementById('newInstanceId').value;
		}
		api('POST', base + 'config/' + encodeURIComponent(current.id) + (test ? '?test' : ''), values).then(function(r) {
			showMessages('msg', r);
			if (!test) {
				document.getElementById('modified').style.display = '';
				if (current.template) {
					location.reload();
				}
			}
		}, fail);
	}

	function service(cmd) {
		api('POST', base + 'service/' + cmd, {}).then(function(r) {
			showMessages('msg', r);
			(r.msg || []).forEach(function(m) {
				if (m.subject === 'redirectTo') {
					location.href = m.message;
				} else if (m.subject === 'restarting') {
					setTimeout(function() { location.reload(); }, 5000);
				}
			});
			if (cmd === 'revertConfig') {
				location.reload();
			}
		}, fail);
	}

	document.getElementById('save').onclick = function() { post(false); };
	document.getElementById('check').onclick = function() { post(true); };
	document.getElementById('delete').onclick = function() {
		if (confirm('Remove ' + current.id + '?')) {
			api('DELETE', base + 'config/' + encodeURIComponent(current.id)).then(function() { location.reload(); }, fail);
		}
	};
	document.getElementById('apply').onclick = function() { service('applyConfig'); };
	document.getElementById('revert').onclick = function() { service('revertConfig'); };
	var restart = document.getElementById('restart');
	if (canRestart) {
		restart.onclick = function() { service('restart'); };
	} else {
		restart.style.display = 'none';
	}
	document.getElementById('diagnose').onclick = function() {
		api('GET', base + 'service/diagnose').then(function(r) { showMessages('msg', r); }, fail);
	};
}
