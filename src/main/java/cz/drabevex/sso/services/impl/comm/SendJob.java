package cz.drabevex.sso.services.impl.comm;

/**
 * Job to issue next packet.
 */
public interface SendJob extends Runnable {
    /**
     * VOIPConnectionHandler calls this after each successful write to issue the following packet.
     */
    public abstract void sendNext();
}
