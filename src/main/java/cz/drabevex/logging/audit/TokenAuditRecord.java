/*
 * Audit record for adding or removing a token, carrying the action, token type, token value and
 * target user. CEF puts the target user in duser and the type and token in cs1 and cs2, while CSV
 * writes target user, type and token after the action. getName lowercases action and type, so
 * ADDED with PERMANENT gives added.permanent. parse accepts two layouts of the action column.
 */
package cz.drabevex.logging.audit;

import ch.qos.logback.classic.Level;

import cz.drabevex.libs.config.Multivalue;
import cz.drabevex.libs.util.Localized;
import cz.drabevex.logging.CSVTokenizer;

public class TokenAuditRecord extends AuditRecordBase {

    public enum Action {
        ADDED, REMOVED
    };

    public enum TokenType {
        PERMANENT, TEMPORARY
    };

    /** Facilita pro tokenové audit rekordy. */
    public static final String FACILITY = "TOKEN";

    private final Action action;
    private final String token;
    private final TokenType tokenType;
    private final String targetUser;

    /**
     *
     * @param ip
     * @param user
     * @param action
     * @param tokenType
     * @param token
     * @param targetUser user jemuz je prislusny token privazen
     */
    public TokenAuditRecord(String ip, String user, Action action, TokenType tokenType, String token, String targetUser) {
        super(ip, user);
        this.action = action;
        this.token = token;
        this.tokenType = tokenType;
        this.targetUser = targetUser;
    }

    @Override
    public String toCEF(Level level) {
        StringBuilder sb = beginCEF(level);
        CEF.formatField("duser", targetUser, sb);
        sb.append(' ');
        CEF.formatField("cs1", tokenType.name(), sb);
        sb.append(' ');
        CEF.formatField("cs2", token, sb);
        return sb.toString();
    }

    @Override
    public String toCSV(Level level) {
        StringBuilder sb = beginCSV(level);
        sb.append(Multivalue.escapeValue(targetUser));
        sb.append(',');
        sb.append(Multivalue.escapeValue(tokenType.name()));
        sb.append(',');
        sb.append(Multivalue.escapeValue(token));

        return sb.toString();
    }

    @Override
    public String toHuman(Level level) {
        // Any action other than ADDED uses the removed key; REMOVED with TEMPORARY reads
        // audit.rec.token.TEMPORARY.removed.
        if (action == Action.ADDED) {
            return Localized.msg("audit.rec.token." + tokenType.name() + ".added", token, targetUser);
        } else {
            return Localized.msg("audit.rec.token." + tokenType.name() + ".removed", token, targetUser);
        }
    }

    @Override
    public String getFacility() {
        return FACILITY;
    }

    @Override
    public String getAction() {
        return action.name();
    }

    @Override
    public String getName() {
        return action.name().toLowerCase() + "." + tokenType.name().toLowerCase();
    }

    public static AuditRecord parse(CSVTokenizer tokenizer) {
        String ipAddress = tokenizer.next();
        String user = tokenizer.next();
        String actionStr = tokenizer.next();
        int spaceIdx = actionStr.indexOf(' ');
        Action action;
        TokenType tokenType;
        String token;
        String targetUser;
        // A space after the first character selects the combined form. For example, ADDED
        // temporary gives action ADDED and type TEMPORARY after uppercasing, then token and target
        // user follow in that order. A leading space gives index 0 and falls to the other branch.
        if (spaceIdx > 0) {
            // forma "AKCE TYP", za mezerou následuje typ tokenu
            action = Action.valueOf(actionStr.substring(0, spaceIdx));
            tokenType = TokenType.valueOf(actionStr.substring(spaceIdx + 1).toUpperCase());
            token = tokenizer.next();
            targetUser = tokenizer.next();

        } else {
            // This is the layout toCSV writes: the action alone, then target user, type and token.
            // Each valueOf throws IllegalArgumentException on an unknown name.
            action = Action.valueOf(actionStr);
            targetUser = tokenizer.next();
            tokenType = TokenType.valueOf(tokenizer.next());
            token = tokenizer.next();
        }
        return new TokenAuditRecord(ipAddress, user, action, tokenType, token, targetUser);
    }
}
