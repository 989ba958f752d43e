# Prepares Active Directory for the single sign-on server: a service account the LDAP connector
# binds with and, for the Kerberos authentication method, its service principal and keytab.
# Run as a domain administrator on a machine with the ActiveDirectory PowerShell module.
param(
    [Parameter(Mandatory = $true)][string]$ServiceAccount,
    [Parameter(Mandatory = $true)][string]$ServerHost,
    [string]$ServiceClass = "KS",
    [string]$KeytabFile = "keytab"
)

Import-Module ActiveDirectory

$domain = Get-ADDomain
$realm = $domain.DNSRoot.ToUpper()
$password = Read-Host -AsSecureString "Password of $ServiceAccount"

if (-not (Get-ADUser -Filter "SamAccountName -eq '$ServiceAccount'")) {
    New-ADUser -Name $ServiceAccount -SamAccountName $ServiceAccount -UserPrincipalName "$ServiceAccount@$($domain.DNSRoot)" `
        -AccountPassword $password -Enabled $true -PasswordNeverExpires $true -CannotChangePassword $true
    Write-Host "Created the service account $ServiceAccount."
}

$principal = "$ServiceClass/$ServerHost@$realm"
setspn -S "$ServiceClass/$ServerHost" $ServiceAccount

$plain = [Runtime.InteropServices.Marshal]::PtrToStringAuto([Runtime.InteropServices.Marshal]::SecureStringToBSTR($password))
ktpass -out $KeytabFile -princ $principal -mapuser "$($domain.NetBIOSName)\$ServiceAccount" -pass $plain -ptype KRB5_NT_PRINCIPAL -crypto All

Write-Host "LDAP bind DN: $((Get-ADUser $ServiceAccount).DistinguishedName)"
Write-Host "Kerberos service principal: $principal"
Write-Host "Upload the file '$KeytabFile' as the keytab of the connector."
