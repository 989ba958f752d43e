<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - Sign in to a service</title>
<link rel="stylesheet" href="${rootPath}static/css/kshield.css">
<script src="${rootPath}static/js/messages_${stms}.js"></script><script src="${rootPath}static/js/kshield.js"></script></head>
<body>
<h1>Sign in to a service</h1>
<ul>
<#list serviceProviders as sp><#if sp.idpInitiated><li><a href="${rootPath}saml/auth/${sp.id?url('UTF-8')}">${(sp.displayName!sp.id)?html}</a></li></#if></#list>
</ul>
</body>
</html>
