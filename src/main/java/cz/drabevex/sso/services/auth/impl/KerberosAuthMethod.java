/*
 * Authenticates a client by the Kerberos AP-REQ it sends, either raw or wrapped in a GSS-API
 * token, and hands the client name to an asynchronous LDAP lookup. The constructor loads the
 * service keytab and the clock skew from the connector's config section. auth pulls the Base64
 * token out of the arguments, and validateTicket then runs decryptTicket (using findKey),
 * validateAuthenticator and the ticket's validity check. Only after all of these succeed does auth
 * queue a UIDAuthTask on the connector's executor. The keytab and the concurrent replay map are
 * shared by every concurrent auth call.
 */
package cz.drabevex.sso.services.auth.impl;

import com.novell.ldap.LDAPConnection;

import cz.drabevex.asn1.ASN1AppSpecificObj;
import cz.drabevex.asn1.ASN1Parser;
import cz.drabevex.asn1.ASN1ParserException;
import cz.drabevex.asn1.ASN1Sequence;
import cz.drabevex.kerberos.Keytab;
import cz.drabevex.kerberos.TicketInfo;
import cz.drabevex.libs.app.Messages;
import cz.drabevex.libs.config.ConfigSection;
import cz.drabevex.libs.util.Base64;
import cz.drabevex.sso.services.AuthContext;
import cz.drabevex.sso.services.KeyShieldServiceLocator;
import cz.drabevex.sso.services.LDAPConnector;
import cz.drabevex.sso.services.LoggingContext;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.directory.server.kerberos.protocol.codec.KerberosDecoder;
import org.apache.directory.server.kerberos.shared.keytab.KeytabEntry;
import org.apache.directory.shared.kerberos.components.EncTicketPart;
import org.apache.directory.shared.kerberos.components.EncryptedData;
import org.apache.directory.shared.kerberos.components.EncryptionKey;
import org.apache.directory.shared.kerberos.components.PrincipalName;
import org.apache.directory.shared.kerberos.exceptions.ErrorType;
import org.apache.directory.shared.kerberos.exceptions.KerberosException;
import org.apache.directory.shared.kerberos.messages.Ticket;
import org.apache.kerby.kerberos.kerb.KrbCodec;
import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.crypto.EncTypeHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.ap.Authenticator;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Auth: 
 *   krb5://[...]
 *   args: 
 *     1 challenge FDN
 *     ticket:[Base64 encoded AP-REQ or GSS-API token]
 */
public class KerberosAuthMethod extends AbstractLDAPAuthMethod {

    private static final Logger log = LoggerFactory.getLogger(KerberosAuthMethod.class);
    /**
     * Configured in seconds and stored in milliseconds; it bounds the authenticator time window,
     * the ticket validity check and how long replay entries are kept.
     */
    private final long maxSkewMillis;
    /**
     * Never null after construction: on a read failure an empty keytab is used, so findKey finds
     * no key and every ticket is refused.
     */
    private final Keytab keytab;
    
    /**
     * Passed to every queued UIDAuthTask as the attributes used to find the user by the Kerberos
     * client name.
     */
    private final List<String> lookupAttributes = new ArrayList<String>(Arrays.asList("sAMAccountName"));
    private final String kerberosServicePrincipal;
    /**
     * Authenticators already accepted (client name and realm, ctime, cusec), each kept until its ctime plus the skew,
     * after which the skew check refuses it anyway.
     */
    private final Map<String, Long> acceptedAuthenticators = new ConcurrentHashMap<String, Long>();
    
    public KerberosAuthMethod(boolean enabled, LDAPConnector connector, ConfigSection ldapInstance)
    {
        super(enabled, connector);   
        // For example, kerberosClockSkew=300 gives 300000 ms.
        maxSkewMillis = 1000*ldapInstance.getLong("kerberosClockSkew");
        kerberosServicePrincipal = ldapInstance.get("kerberosServicePrincipal");
        
        // The keytab name from config is resolved under the application's keytab directory.
        String keytabFilePath = KeyShieldServiceLocator.getInstance().getApplication().getFilePathProvider().getPath("files/kerberos/keytabs/keytab/" + ldapInstance.get("kerberosKeytab"));
        Keytab rdKeytab;
        try {
            rdKeytab = Keytab.read(new File(keytabFilePath));
        }
        catch (IOException e)
        {
            log.warn("Failed to read Kerberos keytab file '" + keytabFilePath + "' for connector '" + connector.getID() + "'!");
            // A missing or unreadable keytab does not stop the connector from starting; it only
            // makes Kerberos logins fail later.
            rdKeytab = new Keytab();
        }
        keytab = rdKeytab;
    }

    @Override
    public boolean match(String authId)
    {
        return authId.startsWith("krb5://");
    }
    
    @Override
    public boolean auth(AuthContext auth, String[] args)
    {
        boolean ret = false;
        auth.debug("krb5 auth requested");
        // Clients that report no OS are refused before any token work, without retry.
        if (auth.getClientOS() == null)
        {
            auth.failed(false, "Outdated/unknown client version!");
        }
        else if (enabled)
        {
            try {            
                // Throws KerberosException when neither parse of the token yields a ticket.
                TicketInfo ticketInfo = getTicketData(args); 
                Ticket ticket = validateTicket(ticketInfo);
                
                // Filled in by decryptTicket during validateTicket; the raw decoded ticket carries
                // only ciphertext.
                EncTicketPart decPart = ticket.getEncTicketPart(); 
                
                // The user identity comes from the service-key-protected ticket, not from the
                // authenticator.
                final String userId = decPart.getCName().getNameString();
                
                if (log.isDebugEnabled()) log.debug("decoded ticket user ID '"+userId+"'");
                
                final String challengeFDN = args[1];
                auth.setAuth("K", challengeFDN);
                // Returning true means the lookup was queued, not that the user is authenticated;
                // the task reports the outcome through auth.
                connector.getTaskExecutor().execute(new UIDAuthTask(connector, userId, lookupAttributes, auth));
                ret = true;
            }
            catch (KerberosException e)
            {
                auth.failed(false, "Kerberos authentication failed!", "Kerberos auth failed! ("+e.getMessage()+")");
            }
            catch (AuthException e)
            {
                auth.failed(e.shouldRetry(), e.getClientMessage(), e.getServerMessage());
            }
        }
        else
        {
            auth.failed(false, "Kerberos authentication not enabled!", "Kerberos authentication not enabled on connector '" + connector.getID() + "'!");
        }

        return ret;
    }

    private Ticket validateTicket(TicketInfo ticketInfo) throws AuthException {
        try {
            Ticket ticket = KerberosDecoder.decodeTicket(ticketInfo.getTicket());
            if (log.isDebugEnabled()) log.debug("kerberos ticket kvno: " + ticket.getTktVno());
            Authenticator authenticator = decryptTicket(ticket, ticketInfo.getAuthenticator());
            if (log.isDebugEnabled()) log.debug("authenticator: " + authenticator.toString() + authenticator.getCtime());
            // Runs before the ticket time check, so the authenticator is recorded as used even if
            // the ticket is then rejected as expired.
            validateAuthenticator(authenticator);
            EncTicketPart decPart = ticket.getEncTicketPart();
            long now = System.currentTimeMillis();
            // Both bounds are widened by the skew, e.g. with 300 s skew a ticket that ended 4
            // minutes ago is still accepted; a missing start time imposes no lower bound.
            if (decPart.getEndTime().getTime() < now - maxSkewMillis
                    || (decPart.getStartTime() != null && decPart.getStartTime().getTime() > now + maxSkewMillis)) {
                throw new AuthException(false, "Kerberos ticket not valid!", "Kerberos ticket is outside its validity period (server " + now + ")!");
            }
            return ticket; 
        } catch(KerberosException e) {
            throw new AuthException(false, "Invalid Kerberos token!", "Received invalid kerberos token! " + e.getMessage() + " error "+e.getError());
        }
    }

    private void validateAuthenticator(Authenticator authenticator) throws AuthException {
        long authTime = authenticator.getCtime().getTime();
        long now = System.currentTimeMillis();
        // The window is inclusive on both ends, e.g. skew 300000 and now 1000000000 accept ctime
        // 999700000 through 1000300000.
        if (!(authTime >= now - maxSkewMillis && authTime <= now + maxSkewMillis)) {
            throw new AuthException(false, "Kerberos auht failed! Clock skew too great!", "Kerberos auht failed! Clock skew too great (ticket " + authTime + " server +" + now + ")!");
        }
        // Purged on every call; an entry expires at ctime plus skew, after which the skew check
        // already refuses that ctime.
        acceptedAuthenticators.values().removeIf(expiry -> expiry < now);
        // Client name, realm, ctime in milliseconds and cusec together identify one authenticator.
        String authenticatorId = authenticator.getCname().getName() + "@" + authenticator.getCrealm() + " " + authTime + " " + authenticator.getCusec();
        // putIfAbsent is atomic, so of two concurrent requests with the same authenticator only
        // one passes.
        if (acceptedAuthenticators.putIfAbsent(authenticatorId, authTime + maxSkewMillis) != null) {
            throw new AuthException(false, "Kerberos auth failed! Replayed token!", "Kerberos auth failed! Replayed token (authenticator " + authenticatorId + ")!");
        }
    }

    private Authenticator decryptTicket(Ticket ticket, byte[] encryptedAuthenticator) throws AuthException {
        EncryptedData encPart = ticket.getEncPart();    
        EncryptionKey key = findKey(ticket);
        EncTypeHandler encHandler;
        try {
            // The handler is chosen from the ticket's own encryption type, which findKey also
            // required the keytab key to match.
            encHandler = EncryptionHandler.getEncHandler(encPart.getEType().getValue());
        } catch (KrbException e) {
            throw new AuthException(false, "Invalid/unsupported Kerberos encryption type!", "Failed to get Kerberos encryption handler for '"+encPart.getEType()+"' " + e.getMessage());
        }
        if (log.isDebugEnabled()) log.debug("decrypting kerberos ticket");
        
        byte[] decrypted;
        
        try {
            // 2 is the Kerberos key usage for a ticket's encrypted part; the service's long-term
            // key decrypts it.
            decrypted = encHandler.decrypt(encPart.getCipher(), key.getKeyValue(),2);
        } catch (KrbException e) {
            throw new AuthException(false, "Failed to decrypt Kerberos ticket!", "Failed to decrypt Kerberos ticket! " + e.getMessage());
        }
        
        EncTicketPart decPart;
        try {
            decPart = KerberosDecoder.decodeEncTicketPart(decrypted);
        } catch (KerberosException e) {
            throw new AuthException(false, "Failed to decode Kerberos ticket!", "Failed to decode Kerberos ticket encrypted part! " + e.getMessage());
        }
        
        // Stored on the ticket so validateTicket and auth can read the client name and times from
        // it.
        ticket.setEncTicketPart(decPart);
        
        byte[] authData;
        try {
            // The authenticator is encrypted with the session key carried inside the ticket, under
            // key usage 11, so it can only be read after the ticket is decrypted.
            authData = EncryptionHandler.getEncHandler(decPart.getKey().getKeyType().getValue()).decrypt(encryptedAuthenticator, decPart.getKey().getKeyValue(), 11);
        } catch (KrbException e) {
            throw new AuthException(false, "Failed to decrypt Kerberos authenticator!", "Failed to decrypt Kerberos authenticator! " + e.getMessage());
        }
        try {
            // Decoded with Kerby's codec, while the ticket parts use the ApacheDS decoder.
            Authenticator authenticator = KrbCodec.decode(authData, Authenticator.class);
            return authenticator;
        } catch (KrbException e) {
            throw new AuthException(false, "Failed to decode Kerberos authenticator!", "Failed to decode Kerberos authenticator! " + e.getMessage());
        }
    }

    private EncryptionKey findKey(Ticket ticket) throws AuthException {
        EncryptionKey key = null;
        if (keytab != null) {
            List<KeytabEntry> kte = keytab.getEntries();
            // Entries are matched on service name and encryption type. Among those, an entry with
            // the ticket's key version is preferred over the first match.
            for (KeytabEntry ke : kte) {
                // Rebuilt as a PrincipalName so its name string can be compared with the ticket's
                // service name.
                PrincipalName sname = new PrincipalName(ke.getPrincipalName(), (int)ke.getPrincipalType());
                if (log.isDebugEnabled())
                    log.debug("key lookup - sname ticket:'"+ticket.getSName()+"' key:'"+ sname+"' kvno ticket:"+ticket.getTktVno()+" key:"+ke.getKeyVersion());
                
                if (sname.getNameString().equals(ticket.getSName().getNameString())
                        && ke.getKey().getKeyType() == ticket.getEncPart().getEType()) {
                    // The keytab version is masked to 0–255 before comparing. For example, with
                    // matching entries of version 1, 2, 3 and a ticket version 2, version 1 is
                    // taken first and then replaced by 2. If several entries carry the same
                    // matching version, the last one wins.
                    if (key == null || (ke.getKeyVersion() & 0xff) == ticket.getEncPart().getKvno())
                        key  = ke.getKey();
                }
            }
        }
        // Reached when the keytab is empty or has no entry for this service and encryption type.
        if (key == null)
            throw new AuthException(false, "Kerberos key not found in keytab file!", "Kerberos auth failed - no key!");
        return key;
    }

    private TicketInfo getTicketData(String[] args) throws KerberosException
    {
      TicketInfo ret = null;
      byte[] token = null;
      
      // Scanned from the end, so the last "ticket:" argument wins. If there is none, token stays
      // null.
      for(int i = args.length - 1; i >= 0; i--)
      {
          if (args[i].startsWith("ticket:"))
          {
              //Base64 encoded data
              String ticketB64 = args[i].substring(7);
              token = Base64.decode(ticketB64);
              break;
          }
      }
      
      try 
      {
          // First tries the token as a bare AP-REQ. Any parse error falls through to the GSS-API
          // form.
          ret = parseApReq(ASN1Parser.parse(token).app(APP_TAG_AP_REQ));
      }
      catch (ASN1ParserException | IOException e)
      {
          if (log.isDebugEnabled()) log.debug(e.getMessage() + " -> possibly not an AP-REQ token -> try GSSAPI");
          ret = tryParseGSSAPITicket(token);
      }
      
      
      // Converted to a KerberosException so auth reports it as a generic Kerberos failure.
      if (ret == null)
      {
          throw new KerberosException(ErrorType.KDC_ERR_NULL_KEY, "no valid ticket found in authentication request", null);
      }
      
      return ret;
    }

    /**
     * Either OID is accepted as the mechanism in a GSS-API wrapper.
     */
    private static final ASN1ObjectIdentifier KERB_LEGACY_OID = new ASN1ObjectIdentifier("1.2.840.48018.1.2.2");
    private static final ASN1ObjectIdentifier KERB_V5_OID = new ASN1ObjectIdentifier("1.2.840.113554.1.2.2");
    
    /**
     * Kerberos application tag of an AP-REQ message.
     */
    private static final int APP_TAG_AP_REQ = 14;
    
    /**
     * Application tag of the GSS-API initial context token that wraps the AP-REQ.
     */
    private static final int APP_TAG_GSS_REQ = 0;
    /**
     * Kerberos application tag of a Ticket inside the AP-REQ.
     */
    private static final int APP_TAG_TICKET = 1;
    /**
     * Context tag of the cipher field inside the authenticator's EncryptedData.
     */
    private static final int TAG_AUTHENTICATOR = 2;

    /**
     * Two-byte token ID that must sit between the mechanism OID and the AP-REQ in the GSS-API
     * token.
     */
    private static final byte[] KERB_TOK_ID = { 0x01, 0x00 };  
    
    private TicketInfo tryParseGSSAPITicket(byte[] token)
    {
        TicketInfo ret = null;
        
        try 
        {
            if (log.isDebugEnabled()) log.debug("trying to extract Kerberos ticket from possible GSS-API token...");
            // Walks the wrapper: application tag 0, then the mechanism OID, then the token ID,
            // then the embedded AP-REQ.
            ASN1AppSpecificObj apreq = ASN1Parser.parse(token)
                .app(APP_TAG_GSS_REQ)
                .contents()
                    .oid(KERB_V5_OID, KERB_LEGACY_OID)
                    .tag(KERB_TOK_ID)
                    .app(APP_TAG_AP_REQ);
            ret = parseApReq(apreq);
        }
        catch (ASN1ParserException | IOException e)
        {
            // Failures are only logged; the null result is turned into an error by getTicketData.
            if (log.isDebugEnabled()) log.debug("GSS token parsing failed" + e.getMessage());
        }
    
        return ret;
    }

    private TicketInfo parseApReq(ASN1AppSpecificObj apreq)
        throws IOException, ASN1ParserException
    {
        ASN1Sequence seq = apreq.contents().seq();
        // Position of the tagged ticket
        final int TICKET_TAG_POS = 3;
        // Position of the tagged authenticator
        final int AUTHENTICATOR_TAG_POS = 4;
        // Keeps the ticket still encoded, including its application tag, as
        // KerberosDecoder.decodeTicket expects.
        byte[] ticket = seq.at(TICKET_TAG_POS).tagged(3).app(APP_TAG_TICKET).getBytes();
        // Only the cipher bytes are taken; their encryption type is not read here because
        // decryptTicket uses the session key's type.
        byte[] auth = seq.at(AUTHENTICATOR_TAG_POS).tagged(4).seq(1).tagged(TAG_AUTHENTICATOR).getBytes();
        TicketInfo ret = new TicketInfo(ticket, auth);
        return ret;
    }

    @Override
    public boolean diagnose(LDAPConnection conn, Messages msgs)
    {
        // No Kerberos-specific checks are made, so diagnosis always reports success.
        return true;
    }

    @Override
    public String getName()
    {
        return "KRBV5";
    }

    @Override
    public boolean finishAuth(AuthContext auth, String challengeFDN, String challengeToken, String secretToken, String[] args)
    {
        boolean ret = false;
        try 
        {
            // The challenge FDN stored by auth via setAuth is used as the user DN.
            String userDN = challengeFDN;
            ret = AbstractAuthMethod.finishAuthDefault(auth, userDN, challengeToken, secretToken, args);
        }
        catch (Exception e)
        {
            // Unlike failures in auth, this one is reported as retryable.
            auth.failed(true, "Authentication failed!", 
                "Failed to finish Kerberos authentication for '"+challengeFDN+"'! ("+e.getMessage()+")");
            if (log.isDebugEnabled()) log.debug("AD auth failed",e);
        }
        
        return ret;
    }

    @Override
    public String getSubType(String challengeFDN)
    {
        return "KRBV5";
    }

    @Override
    public void writeConfig(Writer out, LoggingContext logger) throws IOException
    {
        // Written only when the method is enabled and a service principal is configured, as a
        // CRLF-terminated key=value line.
        if (enabled && kerberosServicePrincipal != null)
        {
            out.write("kerberosServicePrincipal=" + kerberosServicePrincipal + "\r\n");
        }
    }

}
