<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - Configuration Editor</title>
<link rel="stylesheet" href="css/kshield.css">
<script src="js/messages_${stms}.js"></script><script src="js/kshield.js"></script><script src="js/forms.js"></script><script src="js/config.js"></script></head>
<body>
<h1>${appname} ${appversion} - Configuration Editor</h1>
<div id="msg"></div>
<p><button type="button" id="stop">Exit the editor</button></p>
<#if restartReason?has_content><p class="msg ERROR">${restartReason}</p></#if>
<p id="modified"<#if !configModified> style="display: none"</#if>>The configuration was changed: apply it to use it.
<button type="button" id="apply">Apply</button> <button type="button" id="revert">Revert</button></p>
<p><button type="button" id="restart">Restart</button> <button type="button" id="diagnose">Check status</button></p>
<div id="sections"></div>
<div id="form"></div>
<p id="buttons" style="display: none"><button type="button" id="save">Save</button> <button type="button" id="check">Check</button> <button type="button" id="delete">Remove</button></p>
<script>
var SECTIONS = [<#list configSections as s>{ id: "${s.key?js_string}", title: "${(s.title!"")?js_string}", template: ${s.template?c}, srcTemplate: "<#if s.srcTemplate??>${s.srcTemplate.key?js_string}</#if>", instanceId: "${(s.instanceID!"")?js_string}" }<#sep>,
</#sep></#list>];
configEditor(false);
</script>
<script>
document.getElementById('stop').onclick = function() {
	api('GET', '../private/api/stop').then(function() { document.body.innerHTML = '<p>The configuration editor has stopped.</p>'; }, function(err) { showMessages('msg', err); });
};
</script>
</body>
</html>
