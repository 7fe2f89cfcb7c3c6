/*
 * Checks Utilidades helpers: taking a NIF from certificate subjects written in several layouts,
 * recognising the server's JSON error reply, and drawing a QR image with a caption.
 */
package net.calvitec.pdfbox.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.Test;

public class UtilidadesTest {

	@Test
	public void nifDelSujeto() {
		// The NIF may come from SERIALNUMBER, with or without an IDCES- prefix, from text after
		// "NIF " in the CN, or from the whole CN; a subject with none of these gives null.
		assertEquals("12345678Z", Utilidades.devuelveNifCadena("SERIALNUMBER=12345678Z, CN=JUAN, C=ES"));
		assertEquals("12345678Z", Utilidades.devuelveNifCadena("CN=JUAN, SERIALNUMBER=IDCES-12345678Z, C=ES"));
		assertEquals("X1234567L", Utilidades.devuelveNifCadena("CN=NOMBRE PEREZ JUAN - NIF X1234567L, C=ES"));
		assertEquals("X1234567L", Utilidades.devuelveNifCadena("CN=X1234567L, C=ES"));
		assertNull(Utilidades.devuelveNifCadena("CN=JUAN PEREZ, C=ES"));
		assertEquals("abc", Utilidades.extraerRegexpCadena("id=(\\w+)", "id=abc"));
	}

	@Test
	public void respuestaDeError() {
		String error = "{\"result\":\"error\",\"message\":\"Sesión no válida\"}";
		assertTrue(Utilidades.cadenaEsError(error));
		assertEquals("Sesión no válida", Utilidades.cadenaGetError(error));
		// Base64 text that is not a JSON error reply is not an error and has no message.
		assertFalse(Utilidades.cadenaEsError("JVBERi0xLjQK"));
		assertNull(Utilidades.cadenaGetError("JVBERi0xLjQK"));
	}

	@Test
	public void codigoQr() throws Exception {
		String url = "https://localhost/csv?id=abc123";
		BufferedImage imagen = ImageIO.read(new ByteArrayInputStream(
				Utilidades.generateQRCode(url, 1700, 200, "JUAN PEREZ (12345678Z)")));
		assertEquals(1700, imagen.getWidth());
		assertEquals(200, imagen.getHeight());
		// The code is read only from the left 200 by 200 square of the 1700 by 200 image, so the
		// QR must fill that square at the left edge.
		BinaryBitmap qr = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(imagen.getSubimage(0, 0, 200, 200))));
		// PURE_BARCODE tells the reader the image holds only an unrotated code, so nothing else
		// may fall inside the cropped square.
		assertEquals(url, new QRCodeReader().decode(qr, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText());
	}

}
