/* The certificate stores: their certificates, details, downloads and the CA and import forms. */
var certs = '../private/json/certificates/', ca = '../private/json/ca/';

function fail(err) { showMessages('msg', err); }

function loadStores() {
	api('GET', certs).then(function(stores) {
		var el = document.getElementById('stores');
		el.innerHTML = '';
		stores.forEach(function(s) {
			var div = document.createElement('div');
			el.appendChild(div);
			loadStore(div, s);
		});
	}, fail);
}

function loadStore(div, store) {
	var id = encodeURIComponent(store.id);
	api('GET', certs + 'view/' + id).then(function(r) {
		div.innerHTML = '<h2>' + esc(store.name || store.id) + '</h2>' + table(r.entries || [], ['alias', 'subject', 'issuer',
			[function(c) { return esc(c.notAfter ? new Date(c.notAfter).toLocaleString() : ''); }, 'Valid to'],
			[function(c) {
				var a = encodeURIComponent(c.alias);
				return '<a href="#" data-a="' + esc(c.alias) + '" class="view">Details</a> '
					+ '<a href="' + certs + 'download/' + id + '/' + a + '?format=pem">PEM</a> '
					+ '<a href="' + certs + 'download/' + id + '/' + a + '?format=der">DER</a> '
					+ '<a href="#" data-a="' + esc(c.alias) + '" class="renew">Renew</a> '
					+ '<a href="#" data-a="' + esc(c.alias) + '" class="delete">Delete</a>';
			}, '']])
			+ '<p><button type="button" data-u="' + ca + 'create/' + id + '">New certificate</button> '
			+ '<button type="button" data-u="' + ca + 'sign/' + id + '">Sign a request</button> '
			+ '<button type="button" data-u="' + certs + 'importCert/' + id + '">Import a certificate</button> '
			+ '<button type="button" data-u="' + certs + 'importPKCS12/' + id + '">Import PKCS#12</button> '
			+ '<button type="button" data-u="' + certs + 'importCertWithKey/' + id + '">Import a certificate with its key</button></p>';
		Array.prototype.forEach.call(div.querySelectorAll('button'), function(b) {
			b.onclick = function() { formRoute(document.getElementById('detail'), b.dataset.u, b.textContent, loadStores); };
		});
		Array.prototype.forEach.call(div.querySelectorAll('a.view'), function(a) {
			a.onclick = function() { details(id, a.dataset.a); return false; };
		});
		Array.prototype.forEach.call(div.querySelectorAll('a.renew'), function(a) {
			a.onclick = function() {
				formRoute(document.getElementById('detail'), ca + 'renew/' + id + '/' + encodeURIComponent(a.dataset.a), 'Renew ' + a.dataset.a, loadStores);
				return false;
			};
		});
		Array.prototype.forEach.call(div.querySelectorAll('a.delete'), function(a) {
			a.onclick = function() {
				if (confirm('Delete ' + a.dataset.a + '?')) {
					api('DELETE', certs + 'view/' + id + '/' + encodeURIComponent(a.dataset.a)).then(function(r) { showMessages('msg', r); loadStores(); }, fail);
				}
				return false;
			};
		});
	}, fail);
}

function details(id, alias) {
	var a = encodeURIComponent(alias);
	api('GET', certs + 'view/' + id + '/' + a).then(function(r) {
		var c = r.certificate || {};
		var el = document.getElementById('detail');
		el.innerHTML = '<h2>' + esc(alias) + '</h2>' + table(Object.keys(c).map(function(k) { return { field: k, value: c[k] }; }), ['field', 'value'])
			+ '<h3>Chain</h3>' + table(r.chain || [], ['alias', 'subject', 'issuer'])
			+ '<p><a href="' + certs + 'exportPKCS12/' + id + '/' + a + '" class="f">Export PKCS#12</a> '
			+ '<a href="' + certs + 'exportPrivateKey/' + id + '/' + a + '" class="f">Export the private key</a> '
			+ '<a href="' + certs + 'createCSR/' + id + '/' + a + '" class="f">Certificate request</a> '
			+ '<a href="' + certs + 'updateCert/' + id + '/' + a + '" class="f">Replace the certificate</a> '
			+ '<a href="' + ca + 'chpass/' + id + '/' + a + '" class="f">Change the password</a> '
			+ '<a href="' + ca + 'rename/' + id + '/' + a + '" class="f">Rename</a></p><div id="detailform"></div>';
		Array.prototype.forEach.call(el.querySelectorAll('a.f'), function(link) {
			link.onclick = function() {
				formRoute(document.getElementById('detailform'), link.getAttribute('href'), link.textContent, loadStores, link.classList.contains('d'));
				return false;
			};
		});
	}, fail);
}

loadStores();
