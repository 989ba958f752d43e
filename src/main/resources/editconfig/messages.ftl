window.MESSAGES = {
<#if messages??>
<#list messages.keySet() as k>"${k?js_string}": "${messages.getString(k)?js_string}",
</#list>
</#if>
"": ""
};
