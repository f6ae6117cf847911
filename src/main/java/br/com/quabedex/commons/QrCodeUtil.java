/*
 * Encodes text as a 400x400 QR code once. It then wraps the code in a stream resource that renders
 * the matrix to PNG bytes each time the stream is requested.
 */
package br.com.quabedex.commons;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.vaadin.flow.server.InputStreamFactory;
import com.vaadin.flow.server.StreamResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import javax.imageio.ImageIO;

/**
 * Gerar o qr-code a partir de um texto.
 */
public class QrCodeUtil {

  public static StreamResource getQrCode(String content) throws Exception {
    // Encoding happens here, so content that cannot be encoded fails when this method is called,
    // not when the image is fetched.
    final BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, 400, 400);
    return new StreamResource("qrCode", (InputStreamFactory & Serializable) () -> {
      try {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(MatrixToImageWriter.toBufferedImage(matrix), "png", bos);
        return new ByteArrayInputStream(bos.toByteArray());
      } catch (Exception e) {
        // A rendering failure yields a null stream instead of an exception.
        return null;
      }
    });
  }

}
