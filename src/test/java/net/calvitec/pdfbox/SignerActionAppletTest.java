/*
 * Runs SignerActionApplet.main end to end against one ServidorFirmaPrueba that all tests share,
 * passing the launch parameters as one newline-separated string. ejecutar runs main on its own
 * thread, answers the first message dialog that appears and returns its text. Each test therefore
 * checks the outcome through that dialog text and through the file the server writes. The success
 * test also checks that the PDF the server received holds a CMS signature that verifies against
 * the certificate in stubs/firmante.p12.
 */
package net.calvitec.pdfbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.cms.CMSProcessableByteArray;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.util.encoders.Hex;

public class SignerActionAppletTest {

	private static ServidorFirmaPrueba servidor;

	private static String lanzamiento;

	@BeforeClass
	public static void arrancarServidor() throws Exception {
		servidor = new ServidorFirmaPrueba();
		lanzamiento = "HtmlRoot=" + servidor.url + "\nSessionName=SESION\nSessionId=abc123\nCSRF=" + ServidorFirmaPrueba.TOKEN
				+ "\nNifGestor=12345678Z\nAlgorithm=SHA256withRSA\nUrlCsv=https://localhost/csv?id=abc123"
				+ "\nerrors.enabled=true\nheadless=true\nRequestCert=true";
	}

	@AfterClass
	public static void pararServidor() {
		servidor.close();
	}

	@Test
	public void firmaElPdfYEnviaLaFirma() throws Exception {
		assertEquals("Proceso completado correctamente", ejecutar(lanzamiento));

		byte[] pdf = Files.readAllBytes(servidor.recibido);
		String texto = new String(pdf, StandardCharsets.ISO_8859_1);
		// Only the first /ByteRange is read; its four numbers are the offset and length of the
		// first signed span, then the offset and length of the second.
		Matcher rango = Pattern.compile("/ByteRange\\s*\\[\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)").matcher(texto);
		assertTrue(rango.find());
		int inicio2 = Integer.parseInt(rango.group(3));
		int longitud1 = Integer.parseInt(rango.group(2));
		// The signed content is both spans joined: with [0 840 19682 1200] it is bytes 0 to 839
		// followed by 1200 bytes starting at 19682.
		ByteArrayOutputStream firmado = new ByteArrayOutputStream();
		firmado.write(pdf, 0, longitud1);
		firmado.write(pdf, inicio2, Integer.parseInt(rango.group(4)));
		CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(firmado.toByteArray()),
				Hex.decode(texto.substring(longitud1 + 1, inicio2 - 1)));
		// Only the first signer is verified.
		SignerInformation firma = cms.getSignerInfos().getSigners().iterator().next();
		X509Certificate certificado = (X509Certificate) ServidorFirmaPrueba.claveFirmante().getCertificate();
		assertTrue(firma.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificado)));
		// La rúbrica con el QR es la única imagen del PDF firmado
		assertTrue(texto.matches("(?s).*/Subtype\\s*/Image.*"));
	}

	@Test
	public void erroresDelProceso() throws Exception {
		Files.deleteIfExists(servidor.recibido);
		// The appended NifGestor repeats the key, and the test expects the later value to apply;
		// with an invalid NIF nothing may be POSTed, so the deleted file must stay absent.
		assertEquals("El NIF no es válido", ejecutar(lanzamiento + "\nNifGestor=00000000T"));
		assertFalse(Files.exists(servidor.recibido));

		assertEquals("Error al obtener el PDF: Sesión no válida", ejecutar(lanzamiento + "\nCSRF=otro"));
		// With errors.enabled=false the same failure shows no dialog, so ejecutar returns null.
		assertNull(ejecutar(lanzamiento + "\nCSRF=otro\nerrors.enabled=false"));
	}

	/**
	 * Ejecuta el programa y devuelve el texto del di&aacute;logo final tras cerrarlo,
	 * o null si el programa termina sin mostrarlo.
	 */
	private static String ejecutar(String parametros) throws Exception {
		Thread programa = new Thread(() -> SignerActionApplet.main(new String[] {parametros}));
		programa.start();
		// Checks every 100 ms for a visible JDialog; if the program thread ends without showing
		// one, the loop exits and null is returned.
		while (programa.isAlive()) {
			for (Window ventana : Window.getWindows()) {
				if (ventana instanceof JDialog && ventana.isShowing()) {
					// Expects a dialog built by JOptionPane, whose option pane is the first child
					// of the content pane.
					JOptionPane dialogo = (JOptionPane) ((JDialog) ventana).getContentPane().getComponent(0);
					// Setting the value on the Swing thread closes the dialog, so the blocked
					// dialog call in main returns and join can finish.
					SwingUtilities.invokeAndWait(() -> dialogo.setValue(JOptionPane.OK_OPTION));
					programa.join();
					return (String) dialogo.getMessage();
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

}
