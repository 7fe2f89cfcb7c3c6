/*
 * Starts stubs/ServidorFirma.java as a child JVM serving HTTPS on a free local port, and passes
 * each line it prints to the tests one at a time. The constructor does this in order: it picks the
 * port, builds the URL and a temporary path where the server will write the POSTed signature, and
 * launches the process. It then starts a daemon thread that copies every output line into a queue,
 * and waits for the "Escuchando" line, so the object it returns already has a listening server.
 * Tests read the per-request log lines through siguienteLinea, and close stops the process.
 */
package net.calvitec.pdfbox;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Arranca stubs/ServidorFirma.java por HTTPS, como indica el README, y recoge las
 * l&iacute;neas que escribe por cada petici&oacute;n.
 */
public class ServidorFirmaPrueba implements Closeable {

	public static final String TOKEN = "token123";

	public final Path recibido;

	public final String url;

	private final Process proceso;

	private final BlockingQueue<String> lineas = new LinkedBlockingQueue<>();

	public ServidorFirmaPrueba() throws Exception {
		int puerto;
		// Binding port 0 lets the system choose a free port; the socket is closed at once so that
		// the child process can bind the same number.
		try (ServerSocket libre = new ServerSocket(0)) {
			puerto = libre.getLocalPort();
		}
		recibido = Files.createTempDirectory("servidor").resolve("recibido.pdf");
		url = "https://localhost:" + puerto + "/firma";
		// The child uses the java launcher of the JVM running the tests; all paths are relative,
		// so the tests must run from the project root. Because stderr is merged into stdout, a
		// server exception also reaches the queue as lines.
		proceso = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/ServidorFirma.java", String.valueOf(puerto), "stubs/documento.pdf", recibido.toString(),
				TOKEN, "stubs/servidor.p12", "changeit").redirectErrorStream(true).start();
		Thread lector = new Thread(() -> {
			try (BufferedReader salida = new BufferedReader(new InputStreamReader(proceso.getInputStream(), StandardCharsets.UTF_8))) {
				String linea;
				while ((linea = salida.readLine()) != null) {
					lineas.add(linea);
				}
			} catch (IOException e) {
			}
		});
		// As a daemon, the reader thread does not keep the test JVM alive once the tests end.
		lector.setDaemon(true);
		lector.start();
		String linea = siguienteLinea();
		// A null means nothing arrived within a minute; any other first line, such as a stack
		// trace, means the server did not start.
		if (linea == null || !linea.startsWith("Escuchando")) {
			throw new IllegalStateException("El servidor no arranca: " + linea);
		}
	}

	/** La siguiente l&iacute;nea del servidor, o null si no llega en un minuto. */
	public String siguienteLinea() throws InterruptedException {
		return lineas.poll(60, TimeUnit.SECONDS);
	}

	public static KeyStore.PrivateKeyEntry claveFirmante() throws Exception {
		KeyStore almacen = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream("stubs/firmante.p12")) {
			almacen.load(is, "changeit".toCharArray());
		}
		return (KeyStore.PrivateKeyEntry) almacen.getEntry("firmante", new KeyStore.PasswordProtection("changeit".toCharArray()));
	}

	@Override
	public void close() {
		proceso.destroy();
	}

}
