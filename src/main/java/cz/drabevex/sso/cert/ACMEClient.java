/*
 * Obtains certificates for lists of domains from an ACME server. authenticate loads or creates the
 * account key and binds an existing account. fetchCertificate then registers the account if
 * needed, places an order and answers each pending authorization through the challenge service. It
 * goes on to send a CSR for a fresh domain key, poll until the order is valid, and store the
 * certificate, key and chain. The session and the accountKeyPair and account fields are shared
 * between these calls, so one instance serves one account.
 */
package cz.drabevex.sso.cert;

import cz.drabevex.libs.crypto.RSAKeySize;
import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.services.AcmeChallengeService;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.function.Supplier;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.shredzone.acme4j.Account;
import org.shredzone.acme4j.AccountBuilder;
import org.shredzone.acme4j.AcmeJsonResource;
import org.shredzone.acme4j.Authorization;
import org.shredzone.acme4j.Certificate;
import org.shredzone.acme4j.Order;
import org.shredzone.acme4j.Session;
import org.shredzone.acme4j.Status;
import org.shredzone.acme4j.challenge.Http01Challenge;
import org.shredzone.acme4j.exception.AcmeException;
import org.shredzone.acme4j.exception.AcmeServerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Let's Encrypt client: fetches certificates over ACME with HTTP-01 challenges served by the
 * AcmeChallengeService, and stores them with their keys in the default certificate store. The
 * account key is kept in that store too, under "acme-account-&lt;accountId&gt;".
 */
public class ACMEClient {

    private static final Logger log = LoggerFactory.getLogger(ACMEClient.class);

    private static final String ACME_SERVER = "acme://letsencrypt.org";
    /**
     * Problem type the server reports when no account belongs to the key in an only-existing
     * lookup.
     */
    private static final String ACCOUNT_DOES_NOT_EXIST = "urn:ietf:params:acme:error:accountDoesNotExist";
    /**
     * 20 polls spaced 3 s apart allow roughly one minute before a timeout.
     */
    private static final int POLL_ATTEMPTS = 20;
    private static final long POLL_INTERVAL_MS = 3000;

    private final CertificateService certService;
    private final AcmeChallengeService challengeService;
    private final String accountId;
    private final Session session;

    /**
     * accountKeyPair stays null until authenticate runs; account stays null while no account
     * exists for this key.
     */
    private KeyPair accountKeyPair;
    private Account account;

    public ACMEClient(CertificateService certService, AcmeChallengeService challengeService, String accountId) {
        this.certService = certService;
        this.challengeService = challengeService;
        this.accountId = accountId;
        this.session = new Session(ACME_SERVER);
    }

    /**
     * Loads (on first use creates) the account key and looks up its account at the ACME server.
     * No account exists until the terms of service have been agreed to.
     */
    public void authenticate() throws AcmeException, AppException {
        accountKeyPair = loadAccountKeyPair();
        try {
            // onlyExisting only looks up the account of this key and does not register one.
            account = new AccountBuilder().onlyExisting().useKeyPair(accountKeyPair).create(session);
        } catch (AcmeServerException e) {
            // getType returns a URI, hence the string comparison; any other server error is passed
            // on.
            if (!ACCOUNT_DOES_NOT_EXIST.equals(String.valueOf(e.getType()))) {
                throw e;
            }
            // A null account is what isTosAgreed reports as terms not yet agreed.
            account = null;
        }
    }

    public boolean isTosAgreed() {
        return account != null;
    }

    public URI getTosURI() throws AcmeException {
        return session.getMetadata().getTermsOfService();
    }

    /**
     * Orders a certificate for the domains, agreeing to the terms of service when the account does
     * not exist yet. The certificate is stored under the first domain name.
     */
    public X509Certificate fetchCertificate(List<String> domains) throws AcmeException, AppException, IOException {
        // This lets fetchCertificate be called without a prior authenticate.
        if (accountKeyPair == null) {
            authenticate();
        }
        if (account == null) {
            // Creating the account with agreement registers it under the same key, so later
            // lookups find it.
            account = new AccountBuilder().agreeToTermsOfService().useKeyPair(accountKeyPair).create(session);
        }

        Order order = account.newOrder().domains(domains).create();
        // Authorizations that are already valid, for example from an earlier order for the same
        // domain, need no challenge.
        for (Authorization auth : order.getAuthorizations()) {
            if (auth.getStatus() != Status.VALID) {
                authorize(auth);
            }
        }

        KeyPair domainKeyPair;
        try {
            // A new 2048-bit key is made for each certificate, separate from the account key.
            domainKeyPair = CertificateUtils.generateRSAKeyPair(RSAKeySize.RSA_2048.getSize());
            // execute submits the CSR, asking the server to finalize the order.
            order.execute(createCSR(domains, domainKeyPair));
        } catch (GeneralSecurityException | OperatorCreationException e) {
            throw new AppException("Failed to create certificate request for " + domains + "!", e);
        }
        // The order turns VALID once the certificate is issued, so it can be downloaded below.
        await(order, order::getStatus, "order for " + domains);

        Certificate certificate = order.getCertificate();
        X509Certificate cert = certificate.getCertificate();
        X509Certificate[] chain = certificate.getCertificateChain().toArray(new X509Certificate[0]);
        // The alias is the first domain, so a later certificate whose list starts with the same
        // domain is stored under the same alias.
        certService.store(certService.getDefaultStoreId(), domains.get(0), cert, domainKeyPair.getPrivate(), chain);
        log.info("ACME certificate for " + domains + " stored as '" + domains.get(0) + "'");
        return cert;
    }

    private void authorize(Authorization auth) throws AcmeException, AppException {
        Http01Challenge challenge = auth.findChallenge(Http01Challenge.class);
        if (challenge == null) {
            throw new AppException("No HTTP challenge offered for " + auth.getIdentifier().getDomain() + "!");
        }
        // The token and key authorization must be served before trigger, because the server may
        // fetch them right away.
        challengeService.setChallenge(challenge.getToken(), challenge.getAuthorization());
        try {
            challenge.trigger();
            await(challenge, challenge::getStatus, "challenge for " + auth.getIdentifier().getDomain());
        } finally {
            // Runs on success, failure and timeout alike, so no stale token stays published.
            challengeService.resetChallenge(challenge.getToken());
        }
    }

    /**
     * Each round reads the status and stops on VALID or INVALID; otherwise it sleeps and refreshes
     * the resource from the server. After POLL_ATTEMPTS rounds it gives up.
     */
    private void await(AcmeJsonResource resource, Supplier<Status> status, String what) throws AcmeException, AppException {
        for (int i = 0; i < POLL_ATTEMPTS; i++) {
            Status s = status.get();
            if (s == Status.VALID) {
                return;
            }
            if (s == Status.INVALID) {
                throw new AppException("ACME " + what + " failed!");
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into an
                // AppException.
                Thread.currentThread().interrupt();
                throw new AppException("ACME " + what + " interrupted!", e);
            }
            resource.update();
        }
        throw new AppException("ACME " + what + " timed out!");
    }

    private byte[] createCSR(List<String> domains, KeyPair keyPair) throws IOException, OperatorCreationException {
        // Every domain goes into the subjectAlternativeName extension as a DNS name, and the first
        // also becomes the CN. For example, ["a.example", "b.example"] gives CN=a.example with
        // both names as SANs.
        GeneralName[] names = new GeneralName[domains.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = new GeneralName(GeneralName.dNSName, domains.get(i));
        }
        ExtensionsGenerator extensions = new ExtensionsGenerator();
        extensions.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));

        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, domains.get(0)).build();
        // The SAN extension goes in as a PKCS#9 extensionRequest attribute, and the domain key
        // signs the request with SHA256withRSA.
        return new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic())
                .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()))
                .getEncoded();
    }

    private KeyPair loadAccountKeyPair() throws AppException {
        String storeId = certService.getDefaultStoreId();
        // The store keeps the account key as a self-signed certificate entry under this alias, so
        // each run with the same accountId reuses one ACME account.
        String alias = "acme-account-" + accountId;
        try {
            if (certService.exists(storeId, alias)) {
                return certService.getCertificateWithPrivateKey(storeId, alias).toKeyPair();
            }
            // RSA, 10 years, 2048 bits, no key usage and not a CA; only the key pair is used
            // afterwards.
            CertificateWithPrivateKey key = certService.getCA().createSelfsignedCertificate(KeyAlgorithm.RSA,
                    "cn=" + alias, 10, RSAKeySize.RSA_2048.getSize(), 0, false);
            certService.store(storeId, alias, key.getCertificate(), key.getPrivateKey());
            return key.toKeyPair();
        } catch (GeneralSecurityException | IOException | OperatorCreationException e) {
            // Store and crypto failures all surface as an AppException naming the alias.
            throw new AppException("Failed to load ACME account key '" + alias + "'!", e);
        }
    }
}
