<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>${appname} - About</title>
<link rel="stylesheet" href="css/kshield.css">
<script src="js/messages_${stms}.js"></script><script src="js/kshield.js"></script></head>
<body>
<div id="menu"><#list appMenu as e><a href="${e.page}">${e.label?html}</a></#list></div>
<h1>About</h1>
<div id="msg"></div>
<table>
<tr><th>Product</th><td>${appname} ${appversion} (${appbuild})</td></tr>
<tr><th>Description</th><td>${(appdesc!"")?html}</td></tr>
<tr><th>Operating system</th><td>${osname?html}</td></tr>
<tr><th>Licensed to</th><td>${licenseCustomer?html}</td></tr>
<tr><th>Users</th><td>${licenseCount}</td></tr>
<tr><th>Memory</th><td>${memUsed} / ${memTotal} MiB (max ${memMax} MiB)</td></tr>
</table>
<h2>Licenses</h2>
<ul><#list licenses as l><li>${l?string?html}</li></#list></ul>
<form method="post" action="../private/licenses" enctype="multipart/form-data">
License file: <input type="file" name="fileToUpload"> <button>Upload and restart</button>
</form>
</body>
</html>
