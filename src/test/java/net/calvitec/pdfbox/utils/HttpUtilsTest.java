/*
 * Calls HttpUtils.getArchivoThempus and postArchivoThempus against a live ServidorFirmaPrueba,
 * then checks the logged request line for the headers, client certificate and form fields that
 * were sent.
 */
package net.calvitec.pdfbox.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.gob.afirma.core.misc.Base64;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import net.calvitec.pdfbox.ServidorFirmaPrueba;

import org.junit.Test;

public class HttpUtilsTest {

	@Test
	public void getYPostThempus() throws Exception {
		try (ServidorFirmaPrueba servidor = new ServidorFirmaPrueba()) {
			KeyStore.PrivateKeyEntry clave = ServidorFirmaPrueba.claveFirmante();
			// RequestParams holds static state, so it is set before both calls; these values must
			// show up as the cookie, User-Agent, Html-Root header and CSRF field name.
			RequestParams.setParametros("SessionName=SESION\nSessionId=abc123\nUserAgent=Prueba\nHtmlRoot=/raiz"
					+ "\nformat=firmar\nSubOperation=pades\nCSRFName=csrf_campo\nCSRF="
					+ ServidorFirmaPrueba.TOKEN);

			String documento = HttpUtils.getArchivoThempus(servidor.url + "?token=" + ServidorFirmaPrueba.TOKEN, clave);
			// The download comes back as Base64 text and must decode to exactly the bytes of
			// stubs/documento.pdf.
			assertArrayEquals(Files.readAllBytes(Paths.get("stubs/documento.pdf")), Base64.decode(documento));
			String linea = servidor.siguienteLinea();
			assertTrue(linea, linea.startsWith("GET ") && linea.contains("Cookie=SESION=abc123 User-Agent=Prueba")
					&& linea.contains("NIF 12345678Z"));

			HttpUtils.postArchivoThempus(servidor.url, Base64.encode("firma".getBytes()), true, clave);
			linea = servidor.siguienteLinea();
			assertTrue(linea, linea.startsWith("POST ") && linea.contains("Html-Root=/raiz")
					&& linea.endsWith("Campos=[cert, status, status_error, firma[], oak_action, oak_sub_action, csrf_campo]"));
			assertEquals("firma", new String(Files.readAllBytes(servidor.recibido)));
		}
	}

}
