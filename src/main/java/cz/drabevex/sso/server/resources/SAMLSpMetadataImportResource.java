/*
 * Handles a multipart upload of a Service Provider metadata file. The form built by initForm
 * drives the multipart parsing, and the text fields are set into the form. The file is then parsed
 * with SAMLSpMetadata. The entity ID, the ACS location and, when asked for, assertion signing are
 * returned under "spMetadata" as values for the profile fields providerName, samlspACSURL and
 * signAssertion. Nothing is stored by this resource.
 */
package cz.drabevex.sso.server.resources;

import cz.drabevex.libs.config.Config;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.config.ConfigValueException;
import cz.drabevex.libs.config.ConfigValueFormatException;
import cz.drabevex.libs.config.ConfigValues;
import cz.drabevex.libs.config.FileProvider;
import cz.drabevex.sso.ex.AppException;
import cz.drabevex.sso.saml.SAMLException;
import cz.drabevex.sso.saml.SAMLSpMetadata;
import cz.drabevex.utils.FileuploadFields;
import cz.drabevex.utils.FileuploadUtils;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang.StringUtils;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;

/**
 * Reads uploaded SP metadata into the values of a "samlsp" profile.
 */
public class SAMLSpMetadataImportResource extends AbstractFormResource {

    private static final String SAML_SP_METADATA_FILE = "spMetadataFile";
    private static final String ALIAS = "alias";

    @Override
    protected Representation onFormReceived(Config form) {
        return jsonResult();
    }

    @Post("multipart-form")
    public Representation upload(Representation entity) throws AppException, ConfigValueException {
        Config form = initForm(true);
        FileuploadFields data = FileuploadUtils.parse(form, entity);
        // The parsed fields are wrapped against a fresh form instance, separate from the one that
        // guided the parsing.
        ConfigValues formData = new ConfigValues(initForm(true), data.getFields());

        form.init();
        form.set(getFormKey(form), formData, messages);
        form.validate();

        // The uploaded file is fetched by the same parameter name that initForm declares for the
        // file field.
        FileItem metadataFile = data.getFile(SAML_SP_METADATA_FILE);
        try
        {
            SAMLSpMetadata metadata = SAMLSpMetadata.parse(metadataFile.getInputStream());

            Map<String, String> metadataValues = new TreeMap<String, String>();
            metadataValues.put("providerName", metadata.getEntityId());
            metadataValues.put("samlspACSURL", metadata.getAcsLocation());
            // metadata without WantAssertionsSigned leaves the profile's signing as it is
            if (metadata.isWantAssertionsSigned()) {
                metadataValues.put("signAssertion", "true");
            }

            result.put("spMetadata", metadataValues);
            return jsonResult();
        }
        catch(IOException | SAMLException e)
        {
            // Read and parse errors both become a format error on the file field; the original
            // cause is not passed on.
            throw new ConfigValueFormatException(SAML_SP_METADATA_FILE, "Failed to read SAML SP metadata!");
        }
    }

    @Override
    protected Config onFormRequested(Map<String, Object> data) {
        // isNew is true when the "alias" route variable is blank.
        return initForm(StringUtils.isBlank(getAttribute(ALIAS)));
    }

    protected Config initForm(boolean isNew) {
        Config formDef = new Config("saml.spimport.");
        ConfigSection cs = formDef.newSection("import-samlsp-form");
        // Validation of this section stops at its first error.
        cs.setExitValidationAfterFirstError(true);
        cs.add(SAML_SP_METADATA_FILE, new FileProvider() 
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
