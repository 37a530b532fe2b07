package kz.dalmelia.databaseutils.comm;

/**
 * Receives the progress of an exchange on the main thread.
 */
public interface ExchangeListener {
    void onExchangeLogMessage(String message);

    void onExchangeFinish(String message);

    void onExchangeStart();

    void onExchangeError(String message);
}
