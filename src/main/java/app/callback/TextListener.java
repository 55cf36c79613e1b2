package app.callback;

/**
 * Text listener interface
 */
public interface TextListener {

    /**
     * Receives one string value from whoever holds the listener.
     */
    void onText (String value);

}
