package app.callback;

/**
 * Passes one submission as an int id plus eight string fields, in this order.
 */
public interface FormCallback {

    void submit(int id, String node, String reff, String data, String opt, String element, String elementValue, String elementDes, String intent);
}
