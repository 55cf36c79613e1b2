package app.callback;

/**
 * Passes one submission as an int position plus eight string fields, in this order.
 */
public interface FormCallback {

    void submit(int position, String hospitalName, String roomName, String dateQuery, String dateDisplay, String hospitalId, String roomPrice, String roomId, String roomType);
}
