/*
 * Imports a SAML identity provider's metadata file uploaded as a multipart form and turns it into
 * values for the IdP settings form. The upload handler validates the form, parses the metadata,
 * stores each signing certificate in the default certificate store through storeCertificate, and
 * returns the entity ID, redirect location and stored certificate alias as JSON. storeCertificate
 * reuses an existing alias for an already stored certificate, or searches for a free alias by
 * adding a numeric suffix. initForm defines the single file field that both the form request and
 * the upload use.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.FileProvider;
import cz.drabevex.sso.cert.CertificateInfo;
import cz.drabevex.sso.cert.CertificateService;
import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.saml.SAMLException;
import cz.drabevex.sso.saml.SAMLIdpMetadata;
import cz.drabevex.utils.FileuploadFields;
import cz.drabevex.utils.FileuploadUtils;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SAMLIdpMetadataImportResource extends AbstractFormResource {

    private static final Logger log = LoggerFactory.getLogger(SAMLIdpMetadataImportResource.class);
    
    private static final String SAML_IDP_METADATA_FILE = "idpMetadataFile";
    private static final String ALIAS = "alias";

    private final CertificateService certService = locator.getCertificateService();
    private final Config config = locator.getConfig();

    /**
     * Plain form submissions do no processing and return the current JSON result; the metadata
     * file arrives only through the multipart upload handler.
     */
    @Override
    protected Representation onFormReceived(Config form) {
        return jsonResult();
    }

    @Post("multipart-form")
    public Representation upload(Representation entity) throws AppException, ConfigValueException {
        Config form = initForm(true);
        FileuploadFields data = FileuploadUtils.parse(form, entity);
        // The parsed fields are bound to a separate, freshly built form definition, and their
        // values are then set into the first form and validated. Validation runs before the file
        // is read, so a form error stops the import before anything is stored.
        ConfigValues formData = new ConfigValues(initForm(true), data.getFields());
        String signingCertificateAlias = null;
        
        form.init();
        form.set(getFormKey(form), formData, messages);
        form.validate();
                
        FileItem metadataFile = data.getFile(SAML_IDP_METADATA_FILE);
        try
        {
            SAMLIdpMetadata metadata = SAMLIdpMetadata.parse(metadataFile.getInputStream());
            
            List<X509Certificate> signingCertificates = metadata.getSigningCertificates();
            if(!signingCertificates.isEmpty())
            {
                // The store ID is looked up on every pass, and each certificate overwrites
                // signingCertificateAlias. When the metadata lists several signing certificates,
                // the JSON therefore reports the alias of the last one; with none, it reports
                // null.
                for(X509Certificate cert : signingCertificates)
                {
                    String storeId = certService.getDefaultStoreId();
                    signingCertificateAlias = storeCertificate(storeId, cert);
                }
            }
            
            // A TreeMap keeps the JSON keys in sorted order.
            Map<String, String> metadataValues = new TreeMap<String, String>();
            metadataValues.put("providerName", metadata.getEntityId());
            metadataValues.put("redirectAuthURL", metadata.getRedirectLocation());
            metadataValues.put("samlidpCertificate", signingCertificateAlias);
        
            result.put("idpMetadata", metadataValues);
            return jsonResult();
        }
        catch(IOException | SAMLException e)
        {
            // Read and parse failures are reported as a format error against the file field
            // instead of an I/O or SAML error.
            throw new ConfigValueFormatException(SAML_IDP_METADATA_FILE, "Failed to read SAML IdP metadata!");
        }
    }    
    
    /**
     * Returns the alias the certificate is stored under. Up to 1000 attempts are made: the first
     * uses the bare name from makeAlias, and later ones append " 2", " 3" and so on. For example,
     * if "Signer" is taken, it tries "Signer 2". Each attempt first asks whether the certificate
     * is already in the store, so a concurrent store of the same certificate ends the loop with
     * its alias.
     */
    private String storeCertificate(String storeId, X509Certificate cert) throws AppException
    {
        String aliasSuffix = "";
        String alias = null;
        int retry = 1;
        int maxRetry = 1000;
        
        do
        {            
            alias = certService.getAlias(storeId, cert);
            if(alias != null)
            {
                return alias;
            }
            
            alias = makeAlias(cert) + aliasSuffix;
            
            try 
            {
                if (certService.exists(storeId, alias)) 
                {
                    log.debug("certificate with alias '" + alias + "' already exists - try increment suffix");
                    alias = null;
                } 
                else 
                {
                    certService.store(storeId, alias, cert);
                }
            }
            catch (AppException e) 
            {
                log.debug("Falied to store certificate with alias '" + alias + "' - " + e.getMessage() + " - try increment suffix", e);
                // A failed store is handled like a name collision: alias becomes null, and the
                // loop moves on to the next suffix.
                alias = null;
            }            
            
            if (alias == null) 
            {
                retry++;
                // retry counts attempts made. It passes maxRetry only after attempt 1000 fails, so
                // the largest suffix tried is " 1000".
                if(retry > maxRetry)
                {
                    throw new AppException ("Reached maximum retries when trying to store certificate " + cert.getSubjectDN().getName());
                }
                aliasSuffix = " " + retry;
            }
            
        } while(alias == null); 
        
        return alias;
    }

    /**
     * Prefers the subject CN. If the CN is blank, it falls back to the alias CertificateInfo
     * reports, which was built with the full subject DN as its name.
     */
    private String makeAlias(X509Certificate cert) 
    {
        CertificateInfo certInfo = new CertificateInfo(cert.getSubjectDN().getName(), cert, false);
        String alias = certInfo.getCn();
        if (StringUtils.isBlank(alias)) 
        {
            alias = certInfo.getAlias();
        }
        return alias;
    }

    @Override
    protected Config onFormRequested(Map<String, Object> data) {
        return initForm(StringUtils.isBlank(getAttribute(ALIAS)));
    }

    protected Config initForm(boolean isNew) {
        Config formDef = new Config("saml.idpimport.");
        ConfigSection cs = formDef.newSection("import-samlidp-form");
        cs.setExitValidationAfterFirstError(true);
        // The file provider reports every file name as missing, so the field never treats an
        // upload as already present.
        cs.add(SAML_IDP_METADATA_FILE, new FileProvider() 
            {
                @Override
                public boolean exists(ConfigSection fileCs, String fileName) 
                {
                    return false;
                }
            }).setEditorAttrs("{ \"deferred\":false }");
        formDef.init();
        return formDef;
    }

}
