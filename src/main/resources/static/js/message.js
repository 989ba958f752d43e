/*
 * The message form of message.page and of the messaging portal: recipients (user DNs or *), a
 * user search through the connectors route, the text and the validity, posted to sendURL.
 */
function messageForm(connectorsURL, sendURL) {
	var to = document.getElementById('to');
	var preset = new URLSearchParams(location.search).get('to');
	if (preset) {
		to.value = preset;
	}
	document.getElementById('find').onclick = function() {
		api('GET', connectorsURL + '?op=search&simple=true&filter=users&query=' + encodeURIComponent(document.getElementById('query').value)).then(function(r) {
			showMessages('msg', r);
			document.getElementById('found').innerHTML = table(r.users || [], [[function(o) {
				return '<a href="#" data-dn="' + esc(o.dn) + '" onclick="document.getElementById(\'to\').value += this.dataset.dn + \'\\n\'; return false;">' + esc(o.displayName || o.name) + '</a>';
			}, 'Name'], 'dn']);
		}, function(err) { showMessages('msg', err); });
	};
	document.getElementById('f').onsubmit = function(e) {
		e.preventDefault();
		var validTo = new Date(Date.now() + 60000 * (parseInt(document.getElementById('validity').value, 10) || 5));
		var values = {
			ym_to: to.value.split('\n').map(function(s) { return s.trim(); }).filter(function(s) { return s; }),
			ym_body: document.getElementById('body').value,
			ym_validity: validTo.toJSON()
		};
		api('POST', sendURL, values).then(function(r) { showMessages('msg', r); }, function(err) { showMessages('msg', err); });
	};
}
