package cz.drabevex.libs.app;

public interface Application {

    String getVersion();

    /**
     * Called when the licences were read again.
     */
    void licensesUpdated();
}
