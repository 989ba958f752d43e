<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - Downloads</title>
<link rel="stylesheet" href="css/kshield.css">
<script src="js/messages_${stms}.js"></script><script src="js/kshield.js"></script></head>
<body>
<div id="menu"><#list appMenu as e><a href="${e.page}">${e.label?html}</a></#list></div>
<h1>Downloads</h1>
<div id="msg"></div>
<h2>Client configuration</h2>
<ul><#list config.getInstances("if") as i><li><a href="../kshield/kshield.cfg?if=${i.instanceID?url('UTF-8')}">${i.instanceID?html}</a></li></#list></ul>
<h2>Files</h2>
<ul>
<li><a href="../setup/kshield_ad_setup.ps1">Active Directory setup script</a></li>
<li><a href="../api/apicert">API CA certificate</a></li>
<#if secure??><li><a href="../private/configuration">configuration.properties</a></li></#if>
<li><a href="logs.page">Logs</a></li>
<li><a href="../client/">Client installation files</a></li>
</ul>
</body>
</html>
