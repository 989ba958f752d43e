/*
 * Renders a form definition (the "fields" of private/json/config/{section}/form and of the form
 * routes) with its values, and reads the values back for posting.
 * uploadURL(key), when given, is where a "file" field posts the chosen file at once; without it
 * the chosen files are read with files() and posted with the values.
 */
function renderForm(container, def, values, uploadURL) {
	values = values || {};
	var inputs = {};
	var rows = [];
	var html = '';
	if (def.title) {
		html += '<h2>' + esc(t(def.title)) + '</h2>';
	}
	if (def.description) {
		html += '<p>' + t(def.description) + '</p>';
	}
	html += '<table class="form">';
	(def.fields || []).forEach(function(f, i) {
		if (f.hidden) {
			return;
		}
		if (f.fieldset !== undefined) {
			html += '<tr id="row' + i + '"><th colspan="2"><h3>' + esc(t(f.fieldset)) + '</h3>' + (f.description ? t(f.description) : '') + '</th></tr>';
		} else {
			html += '<tr id="row' + i + '"><th><label for="f_' + esc(f.key) + '">' + esc(t(f.label)) + (f.required ? ' *' : '') + '</label></th><td>'
				+ editor(f, values[f.key]) + (f.note ? '<div class="note">' + t(f.note) + '</div>' : '')
				+ (f.description ? '<div class="description">' + t(f.description) + '</div>' : '')
				+ (f.example ? '<div class="example">' + esc(t(f.example)) + '</div>' : '') + '</td></tr>';
		}
		rows.push([i, f]);
	});
	html += '</table>';
	container.innerHTML = html;

	rows.forEach(function(r) {
		if (r[1].key) {
			inputs[r[1].key] = { field: r[1], el: document.getElementById('f_' + r[1].key) };
		}
	});
	Object.keys(inputs).forEach(function(k) {
		var f = inputs[k].field;
		inputs[k].el.addEventListener('change', update);
		var up = document.getElementById('u_' + k);
		if (up && uploadURL) {
			up.addEventListener('change', function() {
				var fd = new FormData();
				fd.append('file', up.files[0]);
				api('POST', uploadURL(k) + '?overwrite=true', fd).then(function() {}, function() {}).then(function() {
					inputs[k].el.value = up.files[0].name;
				});
			});
		}
	});
	update();

	function editor(f, v) {
		var id = 'f_' + esc(f.key) + '" name="' + esc(f.key);
		var dis = f.readOnly ? ' disabled' : '';
		if (v === undefined || v === null) {
			v = f.multivalue ? [] : '';
		}
		if (f.editorType === 'TextDisplay') {
			return '<div id="' + id + '">' + (String(v).indexOf('@noescape:') === 0 ? String(v).substring(10) : esc(v)) + '</div>';
		}
		if (f.options && f.type !== 'boolean') {
			var sel = f.multivalue ? v : [String(v)];
			var opts = f.multivalue ? '' : '<option value=""></option>';
			f.options.forEach(function(o) {
				opts += '<option value="' + esc(o) + '"' + (sel.indexOf(o) >= 0 ? ' selected' : '') + '>' + esc(o) + '</option>';
			});
			return '<select id="' + id + '"' + (f.multivalue ? ' multiple' : '') + dis + '>' + opts + '</select>';
		}
		if (f.type === 'boolean') {
			return '<input type="checkbox" value="true" id="' + id + '"' + (v === true || v === 'true' ? ' checked' : '') + dis + '>';
		}
		if (f.type === 'object') {
			return '<textarea id="' + id + '" rows="4" cols="60"' + dis + '>' + esc(v === '' ? '' : JSON.stringify(v, null, 1)) + '</textarea>';
		}
		if (f.multivalue) {
			return '<textarea id="' + id + '" rows="3" cols="60"' + dis + '>' + esc(v.join('\n')) + '</textarea>';
		}
		if (f.editorType === 'TextArea') {
			return '<textarea id="' + id + '" rows="4" cols="60"' + dis + '>' + esc(v) + '</textarea>';
		}
		if (f.type === 'file' && !uploadURL) {
			return '<input type="file" id="' + id + '"' + dis + '>';
		}
		var input = '<input type="' + (f.secret ? 'password' : f.type === 'int' ? 'number' : 'text') + '" id="' + id + '" value="' + esc(v) + '" size="50"' + dis + '>';
		if (f.type === 'file') {
			input += ' <input type="file" id="u_' + esc(f.key) + '"' + dis + '>';
		}
		return input;
	}

	function read(k) {
		var f = inputs[k].field, el = inputs[k].el;
		if (f.type === 'boolean') {
			return el.checked;
		}
		if (el.tagName === 'DIV') {
			return values[k];
		}
		if (el.type === 'file') {
			return el.files.length ? el.files[0].name : '';
		}
		if (el.tagName === 'SELECT' && f.multivalue) {
			return Array.prototype.filter.call(el.options, function(o) { return o.selected; }).map(function(o) { return o.value; });
		}
		if (f.type === 'object') {
			return el.value.trim() === '' ? (f.multivalue ? [] : '') : JSON.parse(el.value);
		}
		if (f.multivalue) {
			return el.value.split('\n').map(function(s) { return s.trim(); }).filter(function(s) { return s !== ''; });
		}
		return el.value;
	}

	function text(k) {
		if (!inputs[k]) {
			var v = values[k];
			return v === undefined || v === null ? '' : String(v);
		}
		var v = read(k);
		return Array.isArray(v) ? v.join(',') : String(v);
	}

	/* Shows the fields whose displayIf conditions hold for the current values. */
	function update() {
		rows.forEach(function(r) {
			var conds = (r[1].displayIf || []).filter(function(c) { return c.key !== '|'; });
			var anyMode = (r[1].displayIf || []).some(function(c) { return c.key === '|'; });
			var holds = conds.map(function(c) { return c.values.indexOf(text(c.key)) >= 0; });
			var shown = !conds.length || (anyMode ? holds.indexOf(true) >= 0 : holds.indexOf(false) < 0);
			document.getElementById('row' + r[0]).style.display = shown ? '' : 'none';
		});
	}

	return {
		values: function() {
			var ret = {};
			Object.keys(inputs).forEach(function(k) {
				if (!inputs[k].field.readOnly) {
					ret[k] = read(k);
				}
			});
			return ret;
		},
		files: function() {
			var ret = {};
			Object.keys(inputs).forEach(function(k) {
				if (inputs[k].el.type === 'file' && inputs[k].el.files.length) {
					ret[k] = inputs[k].el.files[0];
				}
			});
			return ret;
		}
	};
}

/*
 * Posts a rendered form: as JSON, or as multipart form data when it holds chosen files, the values
 * then both as fields and as the JSON part "_json_content" that some of the file routes read.
 */
function postForm(url, form) {
	var files = form.files(), values = form.values();
	if (!Object.keys(files).length) {
		return api('POST', url, values);
	}
	var fd = new FormData();
	Object.keys(values).forEach(function(k) {
		if (!files[k]) {
			fd.append(k, Array.isArray(values[k]) && typeof values[k][0] !== 'object' ? values[k].join(',') : typeof values[k] === 'object' ? JSON.stringify(values[k]) : String(values[k]));
		}
	});
	Object.keys(files).forEach(function(k) { fd.append(k, files[k]); delete values[k]; });
	fd.append('_json_content', new Blob([JSON.stringify(values)], { type: 'application/json' }));
	return api('POST', url, fd);
}

/*
 * Opens the form of a form route in the element: its definition and values from GET, posted back
 * on submit; a download form is submitted by the browser, which saves the reply.
 */
function formRoute(el, url, title, done, download) {
	api('GET', url).then(function(r) {
		var def = r.fields ? r : (r.form || {});
		var values = r.values || (r.form ? r.data : null) || {};
		el.innerHTML = '<h2>' + esc(title) + '</h2><form method="post" action="' + esc(url) + '"><div></div><button' + (download ? '' : ' type="button"') + '>OK</button></form>';
		var form = renderForm(el.children[1].children[0], def, values);
		if (download) {
			return;
		}
		el.children[1].children[1].onclick = function() {
			postForm(url, form).then(function(res) { showMessages('msg', res); el.innerHTML = ''; if (done) { done(res); } },
				function(err) { showMessages('msg', err); });
		};
	}, function(err) { showMessages('msg', err); });
}
