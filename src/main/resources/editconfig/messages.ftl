window.MESSAGES = {
<#if messages??>
<#list messages?keys as k><#attempt>"${k?js_string}": "${messages[k]?js_string}",
<#recover></#attempt></#list>
</#if>
"": ""
};
