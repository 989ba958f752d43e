package cz.drabevex.sso.cert;

import com.fasterxml.jackson.annotation.JsonIgnore;

import cz.drabevex.libs.config.json.JsonUtils;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.GeneralName;

/**
 * Bean that represents Subject Alternative Name in certificate
 */
public class SubjectAlternativeName {

    /**
     * Subject types
     */
    public enum SubjectType {
        /**
         * Each constant carries the GeneralName tag it is encoded with.
         */
        DNS(GeneralName.dNSName),
        IP(GeneralName.iPAddress),
        EMAIL(GeneralName.rfc822Name),
        URI(GeneralName.uniformResourceIdentifier),
        DS(GeneralName.directoryName),
        OTHER(GeneralName.otherName);
        
        private int tag;
        SubjectType(int tag) {
            this.tag = tag;
        }
        
        int getTag() {
            return this.tag;
        }
        
        /**
         * Tags without a constant here, such as x400Address, ediPartyName and registeredID, fall
         * back to DNS instead of failing.
         */
        public static SubjectType fromTag(int type) {
            switch(type) {            
                case GeneralName.otherName:
                    return SubjectType.OTHER;
                case GeneralName.rfc822Name:
                    return SubjectType.EMAIL;
                case GeneralName.dNSName:
                    return SubjectType.DNS;
                case GeneralName.directoryName:
                    return SubjectType.DS;
                case GeneralName.uniformResourceIdentifier:
                    return SubjectType.URI;
                case GeneralName.iPAddress:
                    return SubjectType.IP;
            }
            
            return SubjectType.DNS;
        }
    }
    
    
    private SubjectType type;
    /**
     * Used only for OTHER names, where it identifies the otherName type.
     */
    private ASN1ObjectIdentifier oid;

    private String value;
    
    /**
     * Constructor
     */
    public SubjectAlternativeName() {
    }
    
    /**
     * Constructor
     * @param type subject type
     * @param value subject value
     */
    public SubjectAlternativeName(SubjectType type, String value) {
        this.type = type;
        this.oid = null;
        this.value = value;
    }
    
    /**
     * Constructor
     * @param type subject type
     * @param oid subject OID
     * @param value subject value
     */
    public SubjectAlternativeName(SubjectType type, ASN1ObjectIdentifier oid, String value) {
        this.type = type;
        this.oid = oid;
        this.value = value;
    }
    
    /**
     * Getter
     * @return subject type
     */
    @JsonIgnore
    public SubjectType getSubjectType() {
        return type;
    }
    
    public ASN1ObjectIdentifier oidAsASN1() {
        return this.oid;
    }
    
    /**
     * Getter
     * @return subject value
     */
    public String getValue() {
        return value;
    }
    
    /**
     * Getter used by jackson (serialization)
     * @return subject type
     */
    public String getType() {
        // Throws NullPointerException while no type is set.
        return type.name();
    }
    
    /**
     * Setter used by jackson (deserialization)
     * @param type subject type
     */
    public void setType(String type) {
        // valueOf needs the exact constant name, such as "DNS"; any other string throws
        // IllegalArgumentException.
        this.type = SubjectType.valueOf(type);
    }
    
    /**
     * Setter
     * @param type subject type
     */
    @JsonIgnore
    public void setSubjectType(SubjectType type) {
        this.type = type;
    }
    
    /**
     * Getter
     * @return subject OID or null if not set
     */
    public String getOid() {
        if (oid == null) {
            return null;
        }
        return oid.getId();
    }
    
    
    /**
     * Setter
     * @param oid subject OID
     */
    public void setOid(String oid) {
        // A blank or null OID leaves the current value unchanged, so this setter cannot clear it.
        // An ill-formed OID string is rejected by the ASN1ObjectIdentifier constructor.
        if(StringUtils.isNotBlank(oid)) {
            this.oid = new ASN1ObjectIdentifier(oid);
        }        
    }
    
    /**
     * Setter
     * @param value subject value
     */
    public void setValue(String value) {
        this.value = value;
    }
    
    
    /**
     * Converts the subject to GeneralName object
     * @return Generalname with given value
     */
    public GeneralName toGeneralName() {  
        // An otherName needs an OID plus a structured value, so it is built through
        // CertificateUtils instead of the string constructor.
        if (type == SubjectType.OTHER) {
            return new GeneralName(
                    GeneralName.otherName,
                    CertificateUtils.otherName(oid, value));
        } else {        
            final int tag = type.getTag();
            // GeneralName(int, String) converts the string according to the tag; for example, an
            // IP address string becomes its octets.
            return new GeneralName(tag, value);
        }
    }
    
    @Override
    public String toString() {
        // Serialized through Jackson, so the text holds the properties type, oid and value.
        return JsonUtils.toString(this);
    }   
}
