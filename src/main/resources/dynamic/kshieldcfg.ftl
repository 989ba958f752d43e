<#if overrideClientConfig>
serverAddress = ${clientAddress!}
serverPort = ${clientPort!}
<#else>
serverAddress = ${serverAddress!}
serverPort = ${serverPort!}
</#if>
<#if tls?? && tls>
tls = true
tlsCertsFileName = ${tlsCertsFileName}
</#if>
<#list clientConfig.values as cv>
${cv.key} = <#if cv.value?is_sequence>${cv.value?join(",")?j_string}<#else>${cv.value?j_string}</#if>
</#list>
