package cz.drabevex.logging.audit;

import ch.qos.logback.classic.Level;

/**
 * Reprezentuje jeden auditní záznam. Každý žanr (viz. facility) má svoje
 * konkrétní atributy. V tomto rozhraní jsou všechny společné rysy jako je
 * IP-adresa a uživatel, pod kterým byla akce provedena.
 *
 */
public interface AuditRecord {

    /**
     * Vrátí audit rekord reprezentováný v textové podobě CEF logování
     *
     * @param level log-level pro audit-rekord
     * @return
     */
    public String toCEF(Level level);

    /**
     * Vrátí audit rekord reprezentováný v textové podobě CSV logování
     *
     * @param level log-level pro audit-rekord
     * @return
     */
    public String toCSV(Level level);

    /**
     * Vrátí audit rekord v lidsky čitelné formě
     *
     * @param level log-level pro audit-rekord
     * @return
     */
    public String toHuman(Level level);

    /**
     * Vrátí facilitu (Kategorie událostí - TOKEN, CERT, AUTH).
     *
     * @return
     */
    public String getFacility();

    /**
     * Vrátí textovou reprezentaci slovesa, které popisuje k jaké akci došlo.
     *
     * @return
     */
    public String getAction();

    /**
     * Název auditní akce.
     *
     * @return
     */
    public String getName();

    /**
     * Vrátí ID provedené akce.
     *
     * @return
     */
    public String getId();

    /**
     * Vrátí IP požadavku.
     *
     * @return
     */
    public String getIp();

    /**
     * Vrátí uživatele, pod kterým byla akce provedena.
     *
     * @return
     */
    public String getUser();

}
