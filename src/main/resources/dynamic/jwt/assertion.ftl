<!DOCTYPE html>
<html>
<head><meta charset="utf-8"><title>JWT</title></head>
<body onload="document.forms[0].submit()">
<form method="post" action="${authTarget?html}">
<input type="hidden" name="${tokenName?html}" value="${assertion?html}"/>
<noscript><input type="submit" value="Continue"/></noscript>
</form>
</body>
</html>
