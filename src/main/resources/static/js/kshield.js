/* Helpers shared by the pages: message texts, JSON calls, messages and tables. */

/* The text of a message key ("m:key"); other texts are returned as they are. */
function t(text) {
	if (typeof text !== 'string' || text.indexOf('m:') !== 0) {
		return text;
	}
	var key = text.substring(2);
	var msgs = window.MESSAGES || {};
	return msgs[key] !== undefined ? msgs[key] : key;
}

/* Fills {0}, {1}... of a message text with args. */
function fmt(text, args) {
	return String(text).replace(/\{(\d+)\}/g, function(m, i) {
		return args && args[i] !== undefined ? args[i] : m;
	});
}

function esc(s) {
	return s === undefined || s === null ? '' : String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;');
}

/* Calls a JSON route; resolves with the parsed reply, rejects with it (plus status) on an error status. */
function api(method, url, body) {
	var opts = { method: method, credentials: 'same-origin', headers: { 'Accept': 'application/json' } };
	if (body instanceof FormData) {
		opts.body = body;
	} else if (body !== undefined) {
		opts.headers['Content-Type'] = 'application/json';
		opts.body = JSON.stringify(body);
	}
	return fetch(url, opts).then(function(r) {
		return r.text().then(function(txt) {
			var data;
			try {
				data = txt ? JSON.parse(txt) : {};
			} catch (e) {
				data = { text: txt };
			}
			if (!r.ok) {
				if (data === null || typeof data !== 'object' || Array.isArray(data)) {
					data = { data: data };
				}
				data.status = r.status;
				throw data;
			}
			return data;
		});
	});
}

/* The text of one message of a reply's "msg" list. */
function msgText(m) {
	if (typeof m === 'string') {
		return t(m);
	}
	var text = m.message;
	if (m.tKey && window.MESSAGES && MESSAGES[m.tKey] !== undefined) {
		text = fmt(MESSAGES[m.tKey], m.tArgs);
	}
	return (m.subject && m.subject !== text ? m.subject + ': ' : '') + t(text);
}

/* Shows the messages of a reply (or an error) in the element. */
function showMessages(el, reply) {
	if (typeof el === 'string') {
		el = document.getElementById(el);
	}
	var list = reply && reply.msg ? reply.msg : [];
	var html = '';
	list.forEach(function(m) {
		html += '<div class="msg ' + esc(m.severity || '') + '">' + esc(msgText(m)) + '</div>';
	});
	if (!list.length && reply && reply.status) {
		html = '<div class="msg ERROR">Error ' + reply.status + (reply.text ? ': ' + esc(reply.text) : '') + '</div>';
	}
	if (!list.length && reply instanceof Error) {
		html = '<div class="msg ERROR">' + esc(reply.message) + '</div>';
	}
	el.innerHTML = html;
}

/* A table of rows (objects) with the given columns (keys, or [key, title] pairs). */
function table(rows, columns) {
	var cols = columns.map(function(c) { return Array.isArray(c) ? c : [c, c]; });
	var html = '<table><tr>' + cols.map(function(c) { return '<th>' + esc(t(c[1])) + '</th>'; }).join('') + '</tr>';
	(rows || []).forEach(function(r) {
		html += '<tr>' + cols.map(function(c) {
			var v = typeof c[0] === 'function' ? c[0](r) : r[c[0]];
			return '<td>' + (typeof c[0] === 'function' ? v : esc(typeof v === 'object' && v !== null ? JSON.stringify(v) : v)) + '</td>';
		}).join('') + '</tr>';
	});
	return html + '</table>';
}
