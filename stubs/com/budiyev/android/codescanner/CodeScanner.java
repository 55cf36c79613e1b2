// Stand-in for the camera code scanner library (com.budiyev.android.codescanner), which no registry serves. This machine has no
// camera: the frame the camera would see is a grayscale image file (binary PGM, "P5", the luminance plane a camera preview gives)
// named by the system property "codescanner.frame". startPreview decodes the frames with zxing core on a decoder thread and hands
// the first code to the DecodeCallback, once per preview, as the library's single scan mode does.
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CodeScanner {
    public static final String FRAME_PROPERTY = "codescanner.frame";

    private final CodeScannerView view;
    private volatile DecodeCallback decodeCallback;
    private Thread decoder;

    public CodeScanner(Context context, CodeScannerView view) {
        this.view = view;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    /** Starts the preview; a preview already running is left as it is. */
    public synchronized void startPreview() {
        if (decoder != null) return;
        decoder = new Thread(new Runnable() {
            @Override
            public void run() {
                // Frame after frame until one holds a code and there is a callback to hand it to
                while (!Thread.currentThread().isInterrupted()) {
                    String frame = System.getProperty(FRAME_PROPERTY);
                    Result result = frame == null ? null : decode(frame);
                    DecodeCallback callback = decodeCallback;
                    if (result != null && callback != null) {
                        callback.onDecoded(result);
                        return;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "code-scanner-decoder");
        decoder.setDaemon(true);
        decoder.start();
    }

    public synchronized void stopPreview() {
        if (decoder != null) decoder.interrupt();
        decoder = null;
    }

    public void releaseResources() {
        stopPreview();
    }

    /** Reads the PGM frame and decodes the code in it; null when there is no frame or no code in it. */
    static Result decode(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
            byte[] b = bytes.toByteArray();
            int[] header = new int[3];
            int pos = 2;
            if (b.length < 2 || b[0] != 'P' || b[1] != '5') return null;
            for (int k = 0; k < 3; k++) {
                while (Character.isWhitespace(b[pos])) pos++;
                int v = 0;
                while (Character.isDigit(b[pos])) v = v * 10 + (b[pos++] - '0');
                header[k] = v;
            }
            pos++;
            int width = header[0], height = header[1];
            byte[] luminance = new byte[width * height];
            System.arraycopy(b, pos, luminance, 0, luminance.length);
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (IOException | NotFoundException | RuntimeException e) {
            return null;
        }
    }
}
