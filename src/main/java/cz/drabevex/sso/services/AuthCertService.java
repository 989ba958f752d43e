package cz.drabevex.sso.services;

import cz.drabevex.sso.ex.InvalidParamException;

import java.security.cert.X509Certificate;

/**
 * Sluzba pro generovani certifikatu pouzivaneho klientem pri authenticate
 * pomoci certifikatu.
 *
 */
public interface AuthCertService {

    /**
     * Ok
     */
    public static final int ERR_KSHIELD_OK = 0;
    /**
     * Uzivatel neni authenticated, neocekavany stav
     */
    public static final int ERR_KSHIELD_UNAUTHENTICATED = 1001;
    /**
     * Request se nepodarilo zpracovat
     */
    public static final int ERR_KSHIELD_REQUEST_FAILED = 1002;
    /**
     * Atribut IP nelze jednoznacne urcit, IP adresa je pouzita vice
     * uzivateli a neni mozne pro ni vygenerovat unikatni certifikat bez
     * moznosti kolize.
     */
    public static final int ERR_KSHIELD_NONUNIQUEIP = 1003;
    /**
     * byl zadan chybny / neplatny parametr
     */
    public static final int ERR_KSHIELD_INVALID_PARAMETER = 1004;
    /**
     * KShieldCA neni nakonfigurovano
     */
    public static final int ERR_KSHIELD_NOTCONFIGURED = 1005;
    /**
     * Zadost o certifikat prisla z jine nez https domeny
     */
    public static final int ERR_KSHIELD_NO_TLS = 1006;

    /**
     * Identifikace uzivatele se vola podle: <br/>
     * 1. SubjectAlternativeName: rfc822Name <br/>
     * 2. SubjectAlternativeName: dNSName <br/>
     */
    public static final String X_CERT_USERID3 = "x-cert-userid3";

    /**
     * Identifikace uzivatele se vola podle: <br/>
     * 1. SubjectAlternativeName: rfc822Name <br/>
     * 2. SubjectAlternativeName: directoryName <br/>
     * 3. SubjectAlternativeName: dNSName <br/>
     */
    public static final String X_CERT_USERID2 = "x-cert-userid2";

    /**
     * Identifikace uzivatele se vola podle: <br/>
     * 1. SubjectAlternativeName: rfc822Name <br/>
     * 2. SubjectName: commonName <br/>
     */
    public static final String X_CERT_USERID1 = "x-cert-userid1";

    /**
     * Typ certifikatu - generovan podle IP adresy
     */
    public static final int KSHIELD_CERTTYPE_USERBYIP = 0;
    /**
     * Typ certifikatu - generovan a uzivatele podle jmena z authentication
     * certifikatu
     */
    public static final int KSHIELD_CERTTYPE_USERAUTH = 1;
    /**
     * Typ certifikatu - byl-li klientem predan klientsky autentizacni certifikat
     * pouzij jeho jmeno, jinak generuj pro uzivatele podle IP adresy.
     */
    public static final int KSHIELD_CERTTYPE_PREFERIP = 2;

    /**
     * Lists the three userid modes in the order USERID1, USERID2, USERID3.
     */
    public static final String[] X_CERT_ATTRIBUTES = {
        X_CERT_USERID1,
        X_CERT_USERID2,
        X_CERT_USERID3,
    };

    /**
     * Generuje X509Certifikat
     *
     * @param uinfo informace o uzivateli, pro ktereho se certifikat generuje
     * @return certifikat
     */
    byte[] generateCert(UserInfo uinfo);

    /**
     * Like generateCert, the result is returned as raw bytes.
     */
    byte[] generateAttributeCert(UserInfo uinfo);

    /**
     * cn is passed separately from uinfo and supplies the name for the user authentication
     * certificate.
     */
    byte[] generateUserAuthCert(UserInfo uinfo, String cn);

    /**
     * Vraci Certifkat zdroje certifikatu
     *
     * @return cerifikat
     */
    X509Certificate getCACertificate() throws InvalidParamException;

}
